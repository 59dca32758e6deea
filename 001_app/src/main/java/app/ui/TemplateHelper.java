/*
 * Builds the source text of a new Java type from a path and bit flags, using a string resource for
 * each keyword part.
 */
package app.ui;

import android.content.Context;

import app.io.LocalizedStrings;

import com.zennotor.igneous.BaseActivity;
import com.zennotor.igneous.R;

public class TemplateHelper {

    /**
     * Java file template.
     *
     * @param destinationPath path of the class.
     * @param type            template flags
     * @return template string
     */
    public static String buildFileTemplate(final String destinationPath, final int type) {
        final Context context = BaseActivity.appContext;
        final boolean isPackage = destinationPath.contains(LocalizedStrings.backslash);
        // The directory part of the path becomes the package, with each backslash constant
        // replaced by the point constant. A path without the backslash constant gets no package
        // line and is used whole as the class name.
        final String packgeName = isPackage ? destinationPath.substring(0, destinationPath.lastIndexOf('/')).replaceAll(LocalizedStrings.backslash, LocalizedStrings.point) : "";
        String template = "";
        String className = destinationPath;
        if (!packgeName.isEmpty()) {
            template += context.getString(R.string.template_package) + LocalizedStrings.space + packgeName + LocalizedStrings.semicolon;
            className = destinationPath.substring(destinationPath.lastIndexOf('/') + 1);
        }
        // Flag 8 adds the template_public text, and flag 4 adds a main method with an empty body.
        // Flag 1 picks a class over flag 2's interface, and with neither an enum is used. Example:
        // 13 = 8 + 4 + 1 gives a public class with main.
        if ((type & 8) != 0)
            template += context.getString(R.string.template_public) + LocalizedStrings.space;
        if ((type & 1) != 0)
            template += context.getString(R.string.template_class);
        else if ((type & 2) != 0)
            template += context.getString(R.string.template_interface);
        else
            template += context.getString(R.string.template_enum);
        // Every %N in the text so far, the package line included, is replaced by the class name.
        template = template.replace("%N", className);
        template += LocalizedStrings.leftCurly;
        if ((type & 4) != 0)
            template += context.getString(R.string.template_method_main) + LocalizedStrings.leftCurly + LocalizedStrings.rightCurly;
        template += LocalizedStrings.rightCurly;
        return template;
    }
}
