/*
 * Shows a project file read-only in a code editor dialog and, when Open is pressed, reports the
 * path and an optional selection to the host's DialogListener. onCreateDialog takes the path from
 * the arguments, finds the matching project Element, and sets up the editor with a keyword list
 * chosen by file extension. When the dialog is shown, resizeDialog may widen it and starts a
 * thread that reads the file. The text is posted back to the editor, and the selection is applied
 * after further posts. With no current project or no matching element, the dialog dismisses
 * itself.
 */
package com.zennotor.igneous.fragments.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.io.SafeRunner;
import app.io.FileUtils;

import com.zennotor.igneous.R;
import com.zennotor.igneous.addons.AddonManager;
import com.zennotor.igneous.listeners.DialogListener;
import com.zennotor.igneous.project.Element;
import com.zennotor.igneous.screen.main.CustomEditText;

import dialogs.DialogOwner;

import app.ui.MessageDialogs;

import classmodel.ProjectSession;
import classmodel.ProjectManager;

import app.theme.DarkThemeCheck;

import app.binding.CodeEditorFragmentBinding;

import app.options.Toggleable;

public class ViewClassDialogFragment extends DialogOwner {

    /**
     * Set from the arguments in onCreateDialog and read by the background loader and by the Open
     * button.
     */
    public String filePath;

    public CustomEditText editor; // single Editor used to edit code

    /**
     * Binding for the inflated editor layout; onDestroyView clears it.
     */
    public CodeEditorFragmentBinding editorHolder;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement DialogListener; otherwise a ClassCastException is thrown whose
        // message joins the context text and a string resource.
        try {
            this.dialogListener = (DialogListener) context;
        } catch (final ClassCastException e) {
            throw new ClassCastException(context.toString() + getString(R.string.message_exception_dialog_listener));
        }
    }

    @Override
    public synchronized void onDestroyView() {
        super.onDestroyView();
        this.editorHolder = null;
        this.dialogListener = null;
    }

    /**
     * Creates a dialog that shows the file's contents in a read-only code editor,
     * with the element's name as the title and Open and Cancel buttons.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = DialogOwner.createThemedBuilder(getActivity(), DialogOwner.resolveTheme(true));
        // Requires non-null arguments.
        this.filePath = getArguments().getString(getString(R.string.bundle_path));
        // A selectionStart of -1 means no selection.
        final int selectionStart = getArguments().getInt(getString(R.string.bundle_args1), -1);
        final int selectionLength = getArguments().getInt(getString(R.string.bundle_args2), -1);
        ProjectManager projectManager = ProjectSession.getManager();
        // Without a current project, or when the path matches no Element, the dialog dismisses
        // itself and an empty builder dialog is returned.
        if (projectManager != null && projectManager.getCurrentProject() != null) {
            Element element = projectManager.getCurrentProject().findDescendant(Element.class, this.filePath);
            if (element == null) {
                dismiss();
                return builder.create();
            }
            String displayPath = element.getDisplayPath();
            // Truncated to an int, so a density of 2.75 becomes 2.
            final int density = (int) getResources().getDisplayMetrics().density;
            // In dark theme, the style comes from getLimit() of installed addon 0, cast to
            // Toggleable; otherwise AppTheme is used.
            final View v = DialogOwner.inflateThemedView(getActivity(), R.layout.code_editor_fragment, DarkThemeCheck.isDarkThemeEnabled() ? ((Toggleable) AddonManager.getInstalledAddon(0)).getLimit() : R.style.AppTheme);
            this.editorHolder = CodeEditorFragmentBinding.bind(v);
            // Gradle is checked only when the file is not Java. A file with neither extension gets
            // an empty keyword array and isCodeFile false.
            boolean isJava = this.filePath != null && this.filePath.endsWith(getString(R.string.compiler_java_extension));
            boolean isGradle = !isJava && this.filePath != null && this.filePath.endsWith(getString(R.string.compiler_gradle_extension));
            /* Create special rules for code files */
            boolean isCodeFile = isJava || isGradle;
            String[] stringArray = new String[0];
            if (isJava) stringArray = getResources().getStringArray(R.array.java_keywords);
            else if (isGradle) stringArray = getResources().getStringArray(R.array.groovy_keywords);
            /* Hide the visibility icon */
            this.editorHolder.visibility.setVisibility(View.GONE);
            /* Handle editor creation & configuration */
            this.editor = v.findViewById(R.id.core);
            this.editor.setupEditor(getActivity(), this.editorHolder, false, false, this.filePath, isCodeFile, stringArray, null, null, null, 0);
            this.editor.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            // 16 scaled by the truncated density and rounded: density 2 gives 32.5, cast to 32 px.
            final int marginPadding = (int) (density * 16 + 0.5f);
            v.setPadding(0, marginPadding, 0, marginPadding);

            /* Add the custom view to the dialog builder */
            /* Set up the Open & Cancel buttons for the dialog */
            builder.setView(v).setTitle(displayPath).setPositiveButton(getString(R.string.dialog_button_open), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface di, final int which) {
                    // Passes the selection exactly as received, including -1 when none was given.
                    dialogListener.onDialogResult(ViewClassDialogFragment.this, getFilePath(ViewClassDialogFragment.this), selectionStart, selectionLength);
                }
            }).setNegativeButton(getString(R.string.dialog_button_cancel), null);
            final Dialog dialog = builder.create();
            // Resizing and loading wait until the dialog is shown.
            dialog.setOnShowListener(dialog1 -> resizeDialog(selectionStart, selectionLength, dialog1));
            return dialog;
        }
        dismiss();
        return builder.create();
    }

    public static String getFilePath(ViewClassDialogFragment dialog) {
        return dialog.filePath;
    }

    private void resizeDialog(int selectionStart, int selectionLength, DialogInterface dialog1) {
        // Applies only on screens at least 720 dp wide. Width is capped at widthPixels / 1.25 and
        // height at heightPixels / 1.125, and neither exceeds the current decor size; a width of
        // 1600 px caps at 1280.
        if (isAdded() && (getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density) >= 720 && getDialog() != null && getDialog().getWindow() != null && getDialog().getWindow().getDecorView() != null) {
            getDialog().getWindow().setLayout(Math.min(getDialog().getWindow().getDecorView().getWidth(), (int) (getResources().getDisplayMetrics().widthPixels / 1.25)), Math.min(getDialog().getWindow().getDecorView().getHeight(), (int) (getResources().getDisplayMetrics().heightPixels / 1.125)));
        }
        // Reads the file on a new thread, so the read happens off the thread that showed the
        // dialog.
        new Thread(() -> loadFileContent(selectionStart, selectionLength)).start();
    }

    private void loadFileContent(int selectionStart, int selectionLength) {
        try {
            final String content = FileUtils.readFile(this.filePath);
            // Hands the text back to the editor's thread through post.
            this.editor.post(() -> setEditorText(content, selectionStart, selectionLength));
        } catch (OutOfMemoryError e) {
            // The message is shown only while the fragment is still added; only OutOfMemoryError
            // is caught here.
            if (isAdded()) {
                MessageDialogs.showSimpleMessage("Low Memory", "Failed to load the file, it's too large and your device is low on RAM.", getChildFragmentManager());
            }
        }
    }

    private void setEditorText(String content, int selectionStart, int selectionLength) {
        this.editor.replaceText(content);
        // The selection waits until submitOrCall invokes the callback, and is then posted again to
        // the editor's queue.
        this.editor.submitOrCall(() -> postSelectRange(selectionStart, selectionLength));
    }

    private Boolean postSelectRange(int selectionStart, int selectionLength) {
        // Returns the result of post, which tells whether the runnable was queued.
        return this.editor.post(() -> selectRangeLater(selectionStart, selectionLength));
    }

    private void selectRangeLater(int selectionStart, int selectionLength) {
        // Runs the selection through SafeRunner.run.
        SafeRunner.run(() -> selectRange(selectionStart, selectionLength));
    }

    private void selectRange(int selectionStart, int selectionLength) {
        // The editor is made read-only only after the text is in place. With selectionStart 10 and
        // selectionLength 5, the range 10..15 is selected.
        this.editor.setEditable(false);
        // With -1 no selection or focus change happens, but the editor is still made read-only.
        if (selectionStart != -1) {
            this.editor.requestFocus();
            this.editor.setSelection(selectionStart, selectionStart + selectionLength);
        }
    }
}
