/*
 * Provides javac parsers that read through the local ScannerFactory, and keeps one instance per
 * javac Context. getInstance returns the registered object or builds one, and the constructor's
 * put is what later lookups find. The constructor also takes the shared tree makers, log, names,
 * source, options and locale from the same context.
 */
package parsing;

import com.sun.tools.javac.code.Source;
import com.sun.tools.javac.parser.JavacParser;
import com.sun.tools.javac.parser.Tokens;
import com.sun.tools.javac.parser.ParserFactory;
import com.sun.tools.javac.parser.Scanner;
import com.sun.tools.javac.tree.DocTreeMaker;
import com.sun.tools.javac.tree.TreeMaker;
import com.sun.tools.javac.util.Log;
import com.sun.tools.javac.util.Context;
import com.sun.tools.javac.util.Names;
import com.sun.tools.javac.util.Options;

import java.util.Locale;

public class ParserContext extends ParserFactory
{
    public final TreeMaker treeMaker;

    public final DocTreeMaker endPosTable;

    public final Log log;

    public final Names names;

    public final Source source;

    public final Options options;

    public final ScannerFactory scannerFactory;

    public final Locale locale;

    public static final Context.Key<ParserContext> CONTEXT_KEY = new Context.Key<>();

    public static ParserContext getInstance(Context context)
    {
        ParserContext instance = context.get(CONTEXT_KEY);

        if (instance == null)
            instance = new ParserContext(context);

        return instance;
    }

    public ParserContext(Context context)
    {
        super(context);
        context.put(CONTEXT_KEY, this);

        treeMaker = TreeMaker.instance(context);

        endPosTable = DocTreeMaker.instance(context);

        log = Log.instance(context);

        names = Names.instance(context);

        // Called only so a Tokens instance exists in the context; the result is not kept.
        Tokens.instance(context);

        source = Source.instance(context);

        options = Options.instance(context);

        scannerFactory = ScannerFactory.getInstance(context);

        // Null when no Locale was put into the context.
        locale = context.get(Locale.class);
    }

    public JavacParser newParser(CharSequence input, boolean keepDocComments, boolean keepEndPos, boolean keepLineMap)
    {
        Scanner lexer = scannerFactory.newScanner(input, keepDocComments);

        // The booleans go in as docComments, lineMap, endPos, which is the reverse of this
        // method's last two parameters. The empty body builds an anonymous subclass.
        return new JavacParser(this, lexer, keepDocComments, keepLineMap, keepEndPos) {};
    }
}
