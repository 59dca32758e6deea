package parsing;

import com.sun.tools.javac.code.Source;
import com.sun.tools.javac.parser.Tokens;
import com.sun.tools.javac.parser.b_2;
import com.sun.tools.javac.parser.e_2;
import com.sun.tools.javac.util.Log;
import com.sun.tools.javac.util.d_2;
import com.sun.tools.javac.util.h_2;

import java.nio.CharBuffer;

/**
 * One instance per context via CONTEXT_KEY; the constructor registers it before resolving other
 * services.
 */
public class ScannerFactory
{
    public final Tokens tokens;

    public final Log log;

    public final h_2 names;

    public final Source source;

    public static final d_2.b_2<ScannerFactory> CONTEXT_KEY = new d_2.b_2<>();

    public static ScannerFactory getInstance(d_2 context)
    {
        ScannerFactory instance = context.c(CONTEXT_KEY);

        if (instance == null)
        {
            instance = new ScannerFactory(context);
        }

        return instance;
    }

    public ScannerFactory(d_2 context) {
        context.g(CONTEXT_KEY, this);

        log = Log.O(context);

        names = h_2.g(context);

        source = Source.h0(context);

        tokens = Tokens.b(context);
    }

    /**
     * A CharBuffer goes to the scanner directly. Any other text is copied into an array exactly as
     * long as its content, which makes CharReader either trim trailing whitespace or copy again to
     * fit its sentinel.
     */
    public e_2 newScanner(CharSequence input, boolean keepDocComments)
    {
        if (input instanceof CharBuffer)
        {
            CharBuffer buf = (CharBuffer) input;

            // keepDocComments selects the b_2 reader wrapper; otherwise the scanner reads the
            // buffer itself.
            if (keepDocComments)
            {
                return new e_2(this, new b_2(this, buf));
            }
            else {
                return new e_2(this, buf);
            }
        }
        else {
            char[] array = input.toString().toCharArray();

            return newScannerFromChars(array, array.length, keepDocComments);
        }
    }

    public e_2 newScannerFromChars(char[] input, int inputLength, boolean keepDocComments) {

        if (keepDocComments)
        {
            return new e_2(this, new b_2(this, input, inputLength));
        }
        else {
            return new e_2(this, input, inputLength);
        }
    }
}
