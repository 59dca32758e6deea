/*
 * Renders the void type from the app's compiler_void string, so BaseActivity.appContext must be
 * set first.
 */
package classmodel;

import com.zennotor.igneous.BaseActivity;
import com.zennotor.igneous.R;

public class VoidType implements Type2{
    public String toString() {
        return BaseActivity.appContext.getString(R.string.compiler_void);
    }
}
