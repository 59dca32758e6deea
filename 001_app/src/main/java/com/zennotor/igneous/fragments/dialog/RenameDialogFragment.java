/*
 * Shows a rename dialog for the path in the fragment arguments. On confirm it hands the old and
 * new paths, a class name, a class range and a source-tree flag to the host's DialogListener. For
 * a Java-extension file while JdtManager runs, the fragment registers as a response handler and
 * calls notifyDone with the path. Confirm then starts disabled unless a range is already known,
 * until onResult has handled an array response.
 */
package com.zennotor.igneous.fragments.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import dialogs.DialogOwner;
import app.io.SafeRunner;
import app.jdt.JdtManager;
import app.pelranor.ResponseHandler;
import zallevia.ArrayMethod;
import zallevia.ResponseMethod;
import app.lsp2.SymbolInformationResponse;

import classmodel.ProjectSession;

import com.zennotor.igneous.DialogEditText;
import com.zennotor.igneous.R;
import com.zennotor.igneous.jdt.model.Range;
import com.zennotor.igneous.jdt.request.textDocument.documentSymbol.response.SymbolKind;
import com.zennotor.igneous.jdt.response.ResultResponseKind;
import com.zennotor.igneous.listeners.DialogListener;
import com.zennotor.igneous.project.Element;
import com.zennotor.igneous.project.Project;
import com.zennotor.igneous.service.ErrorCheckService;
import com.zennotor.igneous.service.FileErrorCheckService;

import java.util.List;

public class RenameDialogFragment extends DialogOwner implements ResponseHandler
{
	/**
	 * Bound to the looper of the thread running onCreateDialog; onResult copies it before posting
	 * because onDestroyView sets it to null.
	 */
	public Handler handler;
	public AlertDialog dialog;
	public String className;
	/**
	 * Stays null until findClassRange finds a Class symbol named className; sent as the fourth
	 * result entry.
	 */
	public Range classRange;
	public ErrorCheckService errorCheckService;

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		try{ dialogListener = (DialogListener)context; }
		catch(ClassCastException ex) { throw new ClassCastException(context.toString() + getStringResource(R.string.message_exception_dialog_listener)); }
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = DialogOwner.createDialogBuilder(getHostContext());
		View rootView = inflateView(getHostContext(), R.layout.dialog_rename);
		handler = new Handler();
	    DialogEditText view = rootView.findViewById(R.id.input_new_name);
	    TextView errorView = rootView.findViewById(R.id.new_name_info);
	    Bundle bundle = getArgs();
	    String path = bundle.getString(getStringResource(R.string.bundle_path));
	    Project project = ProjectSession.getProject();

	    if(project == null)
	    {
		    dismissDialog();
	    	return builder.create();
	    }

	    byte type = bundle.getByte(getStringResource(R.string.bundle_type));
	    String fileName = path.substring(path.lastIndexOf('/') + 1);
		// type 1 or a name without extension is renamed as a whole
		boolean isDirectoryType = (type == 1 || fileName.indexOf('.') == -1);
		// For "Main.java" the substring from the last dot is ".java", which is compared with the
		// compiler extension resource.
		boolean checkClassName = !isDirectoryType && fileName.substring(fileName.lastIndexOf('.')).equals(getStringResource(R.string.compiler_java_extension)) && JdtManager.getInstance().isRunning();
		int length;

	    view.setText(fileName);
		if(isDirectoryType) length = fileName.length();
		else
		{
			className = fileName;
			length = fileName.lastIndexOf('.');
		}
		// Selects only the base name so typing keeps the extension: "Main.java" selects 0 to 4, a
		// directory "src" selects 0 to 3.
		view.setSelection(0, length);
		Element oldElement = project.findDescendant(Element.class, path);

		if(checkClassName)
		{
			// Registered before notifyDone so a response triggered by that call can reach
			// onResult.
			JdtManager.getInstance().addListener(this);
			JdtManager.getInstance().notifyDone(path);
			// Reduced to the base name, "Main.java" to "Main", since findClassRange compares it
			// with symbol names.
			className = className.substring(0, className.lastIndexOf('.'));
		}
		// Entered names are checked against the parent directory of the path, with the type and
		// whether only a base name is being renamed.
		errorCheckService = new FileErrorCheckService(project, path.substring(0, path.lastIndexOf('/')), type, (!isDirectoryType));

		DialogInterface.OnClickListener positiveClickListener = (dialogInterface, whichButton) -> confirmRename(path, view, isDirectoryType, oldElement, project, dialogInterface, whichButton);

		builder.setView(rootView)
		  .setPositiveButton(getStringResource(R.string.dialog_button_confirm), positiveClickListener)
		  .setNegativeButton(getStringResource(R.string.dialog_button_cancel), null);

		view.watchInput(this, errorView, errorCheckService, 0);

		dialog = builder.create();
		dialog.setOnShowListener(di -> onDialogShown(view, checkClassName, di));

		return dialog;
	}

	private void confirmRename(String oldName, DialogEditText input, boolean isDirectoryType, Element oldElement, Project project, DialogInterface dialogInterface, int whichButton)
	{
		// Keeps the parent directory and swaps the last segment: "/p/src/Main.java" with input
		// "App.java" gives "/p/src/App.java".
		String newName = oldName.substring(0, oldName.lastIndexOf('/') + 1) + input.getText().toString();
		// Taken from the entered text up to its last dot ("App.java" gives "App"), or empty when
		// the text has no dot.
		String oldClassName = input.getText().toString().indexOf('.') == -1 ? "" : input.getText().toString().substring(0,input.getText().toString().lastIndexOf('.'));
		// The last entry is true only for a whole-name entry whose element exists and lies in the
		// project's source tree.
		Object[] results = {oldName, newName, oldClassName, classRange, (isDirectoryType && oldElement != null && project.isInSourceTree(oldElement))};
		// An unchanged path sends no result.
		if(!results[0].equals(results[1])) dialogListener.onDialogResult(this, results);
	}

	private void onDialogShown(DialogEditText input, boolean checkClassName, DialogInterface dialogInterface)
	{
		focusInput(getHostContext(), input);
		if(checkClassName) setConfirmEnabled(classRange != null);
	}

	private void findClassRange(ResponseMethod response)
	{
		List<?> singleResults = ((ArrayMethod)response).results;
		// only symbol results are searched for the class being renamed
		if(!singleResults.isEmpty() && singleResults.get(0) instanceof SymbolInformationResponse)
		{
			for(Object singleResult : singleResults)
			{
				SymbolInformationResponse response2 = (SymbolInformationResponse)singleResult;
				// The first Class symbol with exactly that name wins and the loop stops.
				if(response2.getSymbolKind() == SymbolKind.Class && response2.name.equals(className))
				{
					classRange = response2.location.range;
					break;
				}
			}
		}
	}

	@Override
	public synchronized void onDestroyView()
	{
		super.onDestroyView();
		// Clearing handler and dialog stops onResult from posting into a destroyed dialog.
		if(JdtManager.getInstance().isRunning()) JdtManager.getInstance().removeListenerAsync(this);
		handler = null;
		dialog = null;
	}

	public final void setConfirmEnabled(boolean value)
	{
		// getButton can return null before the dialog is shown.
		Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		if(button != null) button.setEnabled(value);
	}

	private void enableConfirmIfReady()
	{
		if(dialog != null) setConfirmEnabled(true);
	}

	@Override
	public void onResult(ResponseMethod response, ResultResponseKind kind)
	{
		if(response instanceof ArrayMethod)
		{
			// The range search runs on the calling thread through SafeRunner. The button update is
			// posted to handler's thread and enables confirm whether or not a range was found.
			SafeRunner.runSafely(() -> findClassRange(response));
			if(dialog != null)
			{
				Handler handler = this.handler;
				if(handler != null) handler.post(this::enableConfirmIfReady);
			}
		}
	}
}
