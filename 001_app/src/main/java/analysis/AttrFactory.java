package analysis;

import com.sun.tools.javac.comp.Attr;
import com.sun.tools.javac.util.Context;

/**
 * The attribution phase a session registers in its own context, under the key of javac's Attr.
 */
public class AttrFactory extends Attr {

    public static final Context.Key<Attr> attrKey = Attr.attrKey;

    public AttrFactory(Context context) {
        super(context);
    }
}
