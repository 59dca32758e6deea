/*
 * Replaces javac's scanner factory within a Context, keeping the log, names, source and tokens it
 * is built from, and creates scanners over either a CharBuffer or a char array. getInstance reuses
 * the object that the constructor registered under CONTEXT_KEY.
 */
package parsing;

import com.sun.tools.javac.code.Source;
import com.sun.tools.javac.parser.Tokens;
import com.sun.tools.javac.parser.JavadocTokenizer;
import com.sun.tools.javac.parser.Scanner;
import com.sun.tools.javac.util.Log;
import com.sun.tools.javac.util.Context;
import com.sun.tools.javac.util.Names;

import java.nio.CharBuffer;

public class ScannerFactory extends com.sun.tools.javac.parser.ScannerFactory
{
    public final Tokens tokens;

    public final Log log;

    public final Names names;

    public final Source source;

    public static final Context.Key<ScannerFactory> CONTEXT_KEY = new Context.Key<>();

    public static ScannerFactory getInstance(Context context)
    {
        ScannerFactory instance = context.get(CONTEXT_KEY);

        if (instance == null)
        {
            instance = new ScannerFactory(context);
        }

        return instance;
    }

    public ScannerFactory(Context context) {
        super(context);
        context.put(CONTEXT_KEY, this);

        log = Log.instance(context);

        names = Names.instance(context);

        source = Source.instance(context);

        tokens = Tokens.instance(context);
    }

    public Scanner newScanner(CharSequence input, boolean keepDocComments)
    {
        if (input instanceof CharBuffer)
        {
            CharBuffer buf = (CharBuffer) input;

            // keepDocComments selects the javadoc tokenizer; otherwise the scanner reads the
            // buffer itself.
            if (keepDocComments)
            {
                return new Scanner(this, new JavadocTokenizer(this, buf) {}) {};
            }
            else {
                return new Scanner(this, buf) {};
            }
        }
        else {
            // Any other CharSequence is copied through toString into a new array, and the scanner
            // reads the whole of it.
            char[] array = input.toString().toCharArray();

            return newScannerFromChars(array, array.length, keepDocComments);
        }
    }

    public Scanner newScannerFromChars(char[] input, int inputLength, boolean keepDocComments) {

        // Doc comments need the JavadocTokenizer. Each empty body builds an anonymous subclass of
        // the javac type.
        if (keepDocComments)
        {
            return new Scanner(this, new JavadocTokenizer(this, input, inputLength) {}) {};
        }
        else {
            return new Scanner(this, input, inputLength) {};
        }
    }
}
