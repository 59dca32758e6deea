package parsing;

import com.sun.tools.javac.code.Source;
import com.sun.tools.javac.parser.JavacParser;
import com.sun.tools.javac.parser.Tokens;
import com.sun.tools.javac.tree.c_2;
import com.sun.tools.javac.tree.e_2;
import com.sun.tools.javac.util.Log;
import com.sun.tools.javac.util.d_2;
import com.sun.tools.javac.util.h_2;
import com.sun.tools.javac.util.i_2;

import java.util.Locale;

/**
 * Per-context bundle of the services the parser needs; one instance per context through
 * CONTEXT_KEY.
 */
public class ParserContext
{
    public final e_2 treeMaker;

    public final c_2 endPosTable;

    public final Log log;

    public final h_2 names;

    public final Source source;

    public final i_2 options;

    public final ScannerFactory scannerFactory;

    public final Locale locale;

    public static final d_2.b_2<ParserContext> CONTEXT_KEY = new d_2.b_2<>();

    public static ParserContext getInstance(d_2 context)
    {
        ParserContext instance = context.c(CONTEXT_KEY);

        if (instance == null)
            instance = new ParserContext(context);

        return instance;
    }

    /**
     * Registers itself first, so a lookup through getInstance during the calls below finds this
     * object instead of constructing a second one.
     */
    public ParserContext(d_2 context)
    {
        context.g(CONTEXT_KEY, this);

        treeMaker = e_2.Q0(context);

        endPosTable = c_2.G(context);

        log = Log.O(context);

        names = h_2.g(context);

        // The result is discarded; the call makes sure the context holds the tokens instance that
        // ScannerFactory fetches the same way.
        Tokens.b(context);

        source = Source.h0(context);

        options = i_2.e(context);

        scannerFactory = ScannerFactory.getInstance(context);

        locale = context.d(Locale.class);
    }

    /**
     * JavacParser takes keepLineMap before keepEndPos, the reverse of this method's parameter
     * order.
     */
    public JavacParser newParser(CharSequence input, boolean keepDocComments, boolean keepEndPos, boolean keepLineMap)
    {
        com.sun.tools.javac.parser.e_2 lexer = scannerFactory.newScanner(input, keepDocComments);

        return new JavacParser(this, lexer, keepDocComments, keepLineMap, keepEndPos);
    }
}
