/*
 * Builds the dialog that asks for a name and a parent location and reports their backslash-joined
 * path to the host activity, as a new entry of the kind chosen by a type byte in the arguments.
 * Type 1 is titled as a folder and type 2 as a package; other values keep the layout's titles. The
 * name checker is package-style for type 2, or for type 1 when the path points into the source
 * tree; otherwise it is a file checker. The parent checker is package-style only for type 2. When
 * the dialog is shown, the parent field is filled, and a watcher re-targets the name checker each
 * time the parent text changes, then checks the name again.
 */
package com.zennotor.igneous.fragments.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import static app.io.LocalizedStrings.backslash;
import static app.io.LocalizedStrings.tab;

import com.zennotor.igneous.DialogEditText;
import com.zennotor.igneous.R;
import com.zennotor.igneous.listeners.DialogListener;
import com.zennotor.igneous.project.Element;
import com.zennotor.igneous.project.Project;
import com.zennotor.igneous.service.ErrorCheckService;
import com.zennotor.igneous.service.FileErrorCheckService;
import com.zennotor.igneous.service.FolderErrorCheckService;
import com.zennotor.igneous.service.GroupErrorCheckService;
import com.zennotor.igneous.service.PackageErrorCheckService;

import classmodel.ProjectSession;

import dialogs.DialogOwner;

public class NewIOFileDialogFragment extends DialogOwner {
    public ErrorCheckService fileCheckService, folderCheckService;
    /**
     * The type is read once from the arguments. When the key is absent, Bundle.getByte yields 0.
     */
    public byte type;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // The host context must implement DialogListener. Otherwise attaching fails with a
            // ClassCastException that includes the context's text.
            dialogListener = (DialogListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + getString(R.string.message_exception_dialog_listener));
        }
    }

    @NonNull
    @SuppressLint("SetTextI18n")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialog = createDialogBuilder(getActivity());

        View view = inflateView(getActivity(), R.layout.dialog_create_file);
        DialogEditText fileInput = view.findViewById(R.id.input_file_name);
        DialogEditText folderInput = view.findViewById(R.id.input_folder_name);
        TextView fileNameInfo = view.findViewById(R.id.file_name_info);
        TextView folderInfo = view.findViewById(R.id.file_folder_info);
        TextView parentTitle = view.findViewById(R.id.title_parent_folder);

        dialog.setView(view)
                .setPositiveButton(getString(R.string.dialog_button_done),
                        (dialogInterface, i) -> submitFileName(fileInput, folderInput, dialogInterface, i))
                .setNegativeButton(getString(R.string.dialog_button_cancel), null);

        Bundle bundle = getArguments();
        // The path is the element the new entry is created under. getArguments must not be null
        // here.
        String path = bundle.getString(getString(R.string.bundle_path));

        type = bundle.getByte(getString(R.string.bundle_type));

        if (type == 1) {
            ((TextView) view.findViewById(R.id.title_dialog)).setText(getString(R.string.dialog_title_create_new_folder));
            ((TextView) view.findViewById(R.id.title_file_name)).setText(getString(R.string.dialog_title_folder_name));
        } else if (type == 2) {
            ((TextView) view.findViewById(R.id.title_dialog)).setText(getString(R.string.dialog_title_create_new_package));
            ((TextView) view.findViewById(R.id.title_file_name)).setText(getString(R.string.dialog_title_package_name));
            parentTitle.setText(getString(R.string.dialog_title_parent_package));
        }

        // With no open project, no checker can be built, so the fragment is dismissed and a plain
        // dialog is returned.
        Project project = ProjectSession.getProject();
        if (project == null) {
            dismiss();
            return dialog.create();
        }

        // This flag decides which class fileCheckService is. It is always true for type 2, true
        // for type 1 only when the element at the path exists and lies in the source tree, and
        // never true for other types.
        boolean folder_exists = false;
        if (type == 2) {
            folder_exists = true;
        } else if (type == 1) {
            Element folder = project.findDescendant(Element.class, path);
            if (folder != null && project.isInSourceTree(folder))
                folder_exists = true;
        }

        if (folder_exists) {
            fileCheckService = new PackageErrorCheckService(project, path, true);
        } else {
            fileCheckService = new FileErrorCheckService(project, path, type);
        }

        // The parent checker becomes package-style only for packages. Folders and every other type
        // get a folder checker.
        if (type == 2) {
            folderCheckService = new PackageErrorCheckService(project, path, false);
        } else {
            folderCheckService = new FolderErrorCheckService(project, path);
        }

        // Index 0 in the group is the name and index 1 is the parent, matching the watchInput
        // calls below.
        GroupErrorCheckService service = new GroupErrorCheckService(fileCheckService, folderCheckService);
        fileInput.watchInput(this, fileNameInfo, service, 0);
        folderInput.watchInput(this, folderInfo, service, 1);

        // The lambda needs an effectively final copy because folder_exists is reassigned above.
        boolean folder_existsF = folder_exists;
        Dialog d = dialog.create();
        // Binding waits for the show event so that getButton can return the positive button.
        d.setOnShowListener(dialog1 -> bindPathField(fileInput, project, path, type, parentTitle, folderInput, folder_existsF, fileNameInfo, service, dialog1));
        return d;
    }

    private void bindPathField(DialogEditText fileInput, Project project, String path, byte type, TextView parentTitle, DialogEditText folderInput, boolean folder_existsF, TextView fileNameInfo, GroupErrorCheckService service, DialogInterface dialog) {
        // Fragment.getString and getActivity need an attached fragment, so setup is skipped once
        // the fragment has been removed.
        if (isDetached() || !isAdded())
            return;

        if (fileInput.getText().length() == 0)
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);

        Element parent = project.getElementByPath(path);

        // A package parent uses the display path, which is then dotted. Other types use the
        // root-relative path, which is shown as stored.
        String currentPath = type == 2 ? parent.getDisplayPath() : parent.getRootRelativePath();
        if (type == 2) {
            if (currentPath.isEmpty())
                parentTitle.setText(getString(R.string.dialog_title_parent_package)
                        + tab + getString(R.string.autocomplete_default));

            currentPath = currentPath.replaceAll(backslash, "\\.");
        }
        // The text is set before the watcher is added, so this first fill leaves the checker's
        // currentPath as constructed.
        folderInput.setText(currentPath);

        folderInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence sequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence sequence, int i, int i1, int i2) {
                // basePath is computed only for packages and stays null for other types, whose
                // branch never reads it.
                String basePath = null;
                if (type == 2)
                    basePath = ((PackageErrorCheckService) fileCheckService).project.getSourceDirectory().getPath();

                // For types other than 2, an empty field leaves currentPath unchanged, and only
                // the name is checked again.
                if (sequence.length() == 0) {
                    if (type == 2) {
                        parentTitle.setText(getString(R.string.dialog_title_parent_package)
                                + tab + getString(R.string.autocomplete_default));
                        ((PackageErrorCheckService) fileCheckService).currentPath = basePath;
                    }
                } else {
                    if (type == 2) {
                        parentTitle.setText(getString(R.string.dialog_title_parent_package));
                        ((PackageErrorCheckService) fileCheckService).currentPath = basePath
                                + backslash + sequence.toString().replaceAll("\\.", backslash);
                    } else {
                        // Non-package targets join the project root with the text exactly as
                        // typed, so "src" gives root + backslash + "src". The cast must match the
                        // service chosen in onCreateDialog, and the same flag selects both.
                        String path = project.getParentPath();

                        if (folder_existsF)
                            ((PackageErrorCheckService) fileCheckService).currentPath = path
                                    + backslash + sequence.toString();
                        else
                            ((FileErrorCheckService) fileCheckService).currentPath = path
                                    + backslash + sequence.toString();
                    }
                }

                // After the target moves, the name is checked again as index 0, so a clash in the
                // new parent updates the message and the button.
                fileInput.updateButtonState(NewIOFileDialogFragment.this, fileInput.getText(), fileNameInfo, service, 0);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // The keyboard is requested only after the parent field and its watcher are in place.
        showKeyboard(getActivity(), fileInput);
    }

    private void submitFileName(DialogEditText fileInput, DialogEditText folderInput, DialogInterface dialog, int i) {
        String fileName = fileInput.getText().toString();
        String packageName = folderInput.getText().toString();
        // Dots in the parent text are always turned into backslash, even for folders. For example,
        // "a.b" with "c" gives "a" + backslash + "b" + backslash + "c". An empty parent gives just the
        // file name.
        String pathName = !packageName.isEmpty()
                ? packageName.replaceAll("\\.", backslash) + backslash + fileName
                : fileName;
        dialogListener.onDialogResult(this, pathName);
    }
}
