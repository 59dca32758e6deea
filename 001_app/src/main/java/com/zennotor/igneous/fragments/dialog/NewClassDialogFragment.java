/*
 * Builds the dialog that asks for a type name and a package for a new class, enum or interface in
 * the open project, then reports the backslash-joined name to the host activity. The caller's
 * arguments supply the directory path and a type code, which together choose the titles and
 * whether the abstract checkbox appears. Two checkers, one for the name and one for the package,
 * are grouped so that each input is validated under its own index. Once the dialog is shown, the
 * package field is filled from the directory, and a watcher keeps the class checker's target in
 * step with the package text. The done button builds the full name and sends it to the listener
 * with the type, the abstract flag and a visibility code.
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
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;

import static app.io.LocalizedStrings.backslash;
import static app.io.LocalizedStrings.tab;

import com.zennotor.igneous.BaseActivity;
import com.zennotor.igneous.DialogEditText;
import com.zennotor.igneous.R;
import com.zennotor.igneous.listeners.DialogListener;
import com.zennotor.igneous.project.Directory;
import com.zennotor.igneous.project.Element;
import com.zennotor.igneous.project.Project;
import com.zennotor.igneous.service.ClassErrorCheckService;
import com.zennotor.igneous.service.ErrorCheckService;
import com.zennotor.igneous.service.GroupErrorCheckService;
import com.zennotor.igneous.service.PackageErrorCheckService;

import classmodel.ProjectSession;

import dialogs.DialogOwner;

import logging.Logger;

public class NewClassDialogFragment extends DialogOwner {
    /**
     * The package watcher casts classCheckService to ClassErrorCheckService, so onCreateDialog
     * must keep creating it as that class.
     */
    public ErrorCheckService classCheckService, packageCheckService;
    public RadioGroup visibilityGroup;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // The host context must implement DialogListener. Any other host fails at attach time
            // with a ClassCastException whose message is the context's text followed by a
            // localized message.
            dialogListener = (DialogListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + getString(R.string.message_exception_dialog_listener));
        }
    }

    @SuppressLint("SetTextI18n")
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialog = createDialogBuilder(getActivity());

        View view = inflateView(getActivity(), R.layout.dialog_create_class);
        DialogEditText classNameInput = view.findViewById(R.id.input_class_name);
        DialogEditText packageInput = view.findViewById(R.id.input_package);
        TextView titleNewClass = view.findViewById(R.id.title_new_class);
        TextView titleClassName = view.findViewById(R.id.title_class_name);
        TextView classNameInfo = view.findViewById(R.id.class_name_info);
        TextView packageInfo = view.findViewById(R.id.package_info);
        TextView packageTitle = view.findViewById(R.id.package_title);
        AppCompatCheckBox checkBox = view.findViewById(R.id.checkbox);
        visibilityGroup = view.findViewById(R.id.radio);


        Bundle bundle = getArguments();
        // The caller must supply arguments. The path names the directory the new type goes into,
        // and both keys come from string resources.
        String path = bundle.getString(getString(R.string.bundle_path));

        // Type 0 is a class, 1 an enum and 2 an interface. Any other value hides the checkbox but
        // keeps the class titles from the layout.
        int type = bundle.getInt(getString(R.string.bundle_type));

        if (type == 0) {
            //Create new class
        } else {
            // The abstract option applies only to classes, and submitClassName sends false for
            // every other type.
            checkBox.setVisibility(View.GONE);
            if (type == 1) {
                //Create new enum
                titleNewClass.setText(getString(R.string.dialog_title_create_enum));
                titleClassName.setText(getString(R.string.dialog_title_enum_name));
            } else if (type == 2) {
                //Create new interface
                titleNewClass.setText(getString(R.string.dialog_title_create_interface));
                titleClassName.setText(getString(R.string.dialog_title_interface_name));
            }
        }

        dialog.setView(view)
                .setPositiveButton(getString(R.string.dialog_button_done),
                        (dialogInterface, i) -> submitClassName(classNameInput, packageInput, checkBox, type, dialogInterface, i))
                .setNegativeButton(getString(R.string.dialog_button_cancel), null);

        // With no open project, no checker can be built, so the fragment is dismissed and a plain
        // dialog is still returned to meet the non-null contract.
        Project project = ProjectSession.getProject();
        if (project == null) {
            dismiss();
            return dialog.create();
        }

        classCheckService = new ClassErrorCheckService(project, path);
        packageCheckService = new PackageErrorCheckService(project, path, false);

        // The group orders its checkers as index 0 for the class name and 1 for the package,
        // matching the indices given to watchInput.
        GroupErrorCheckService service = new GroupErrorCheckService(classCheckService, packageCheckService);
        classNameInput.watchInput(this, classNameInfo, service, 0);
        packageInput.watchInput(this, packageInfo, service, 1);


        Dialog d = dialog.create();
        // Setup waits for the show event because AlertDialog.getButton returns the positive button
        // only after the dialog is shown.
        d.setOnShowListener(dialog1 -> runDeferred(() -> {
            bindPackageField(classNameInput, dialog1, project, path, packageTitle, packageInput, classNameInfo, service);
        }));
        return d;
    }

    private void bindPackageField(DialogEditText classNameInput, DialogInterface dialog, Project project, String path, TextView packageTitle, DialogEditText packageInput, TextView classNameInfo, GroupErrorCheckService service) {
        showKeyboard(getActivity(), classNameInput);

        // With an empty name, done starts disabled. If text is already present, the button keeps
        // its current state.
        if (classNameInput.getText().length() == 0)
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);

        Element parent = project.findDescendant(Directory.class, path);
        if (parent == null) {
            // When no directory exists at the path, the path and the project path are logged,
            // separated by a tab, and the dialog closes.
            Logger.getInstance().logException(new Exception(path + "\t" + project.getPath()));

            dismiss();
            return;
        }

        // The stored package path uses backslash separators and is shown dotted. For example, "com" +
        // backslash + "app" is shown as "com.app". An empty path is labeled as the default package.
        String packagePath = parent.getDisplayPath().replaceAll(backslash, "\\.");
        if (packagePath.isEmpty())
            packageTitle.setText(BaseActivity.appContext.getString(R.string.word_package)
                    + tab + BaseActivity.appContext.getString(R.string.autocomplete_default));
        // The field is filled before the watcher is attached, so this first fill does not move the
        // class checker. The checker keeps the path it was constructed with.
        packageInput.setText(packagePath);

        packageInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence sequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence sequence, int i, int i1, int i2) {
                // Each package edit moves the class checker's target under the source root. For
                // example, "com.app" targets root + backslash + "com" + backslash + "app", and empty
                // text targets the root itself.
                String basePath = ((ClassErrorCheckService) classCheckService).project.getSourceDirectory().getPath();

                if (sequence.length() == 0) {
                    packageTitle.setText(getString(R.string.word_package)
                            + tab + getString(R.string.autocomplete_default));
                    ((ClassErrorCheckService) classCheckService).currentPath = basePath;
                } else {
                    packageTitle.setText(getString(R.string.word_package));
                    ((ClassErrorCheckService) classCheckService).currentPath = basePath
                            + backslash + sequence.toString().replaceAll("\\.", backslash);
                }

                // The class name is checked again under index 0 against the new package, so a name
                // clash there refreshes the message and the button.
                classNameInput.updateButtonState(NewClassDialogFragment.this, classNameInput.getText(), classNameInfo, service, 0);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    private void submitClassName(DialogEditText classNameInput, DialogEditText packageInput, AppCompatCheckBox checkBox, int type, DialogInterface dialog, int i) {
        // Only radio_public maps to 0. Every other id, including -1 when nothing is checked, maps
        // to 1.
        int selectedId = visibilityGroup.getCheckedRadioButtonId();

        String className = classNameInput.getText().toString();
        String packageName = packageInput.getText().toString();
        // A trailing separator is added only for a non-empty package. For example, "com.app" with
        // "Main" gives "com" + backslash + "app" + backslash + "Main", and an empty package gives just
        // "Main".
        packageName = packageName.replaceAll("\\.", backslash);

        packageName = packageName.isEmpty() ? "" : packageName + backslash;
        String fullName = packageName + className;

        // The flag is read for every type but sent only for type 0.
        boolean isAbstract = checkBox.isChecked();

        if (type == 0) {
            dialogListener.onDialogResult(this, type, fullName, isAbstract, selectedId == R.id.radio_public ? 0 : 1);
        } else {
            dialogListener.onDialogResult(this, type, fullName, false, selectedId == R.id.radio_public ? 0 : 1);
        }
    }
}
