/*
 * Caches string resources in public static fields so other code can read them without holding a
 * Resources object. loadStrings fills every field from R.string entries in a single pass. Until
 * that first call all fields are null, the default for static String fields, so readers depend on
 * loadStrings having run first.
 */
package app.support;

import android.content.res.Resources;

import com.zennotor.igneous.R;

/**
 * Cached string resources.
 */
public class StringResources {

  /**
   * Each field receives one R.string value in loadStrings. The fields are public and not final, so
   * any code can overwrite them after loading.
   */
  public static String  compilerBootClassPath;
  public static String  compilerJavaExtension;
  public static String  jdtInitialize;
  public static String  jdtExit;
  public static String  jdtDidClose;
  public static String  jdtDidClose1;
  public static String  jdtDidChange;
  public static String  jdtDocumentSymbol;
  public static String  jdtHover;
  public static String  jdtRename;
  public static String  jdtReferences;
  public static String  jdtDidChangeWorkspace;
  public static String  jdtDidOpen;
  public static String  jdtDidSave;
  public static String  jdtId;
  public static String  jdtFileAbsolute;
  public static String  compilerJrePath;
  public static String  jdtJava;
  public static String  jdtParams;
  public static String  jdtResult;
  public static String  jdtStarted;
  public static String  jdtReady;
  public static String  jdtResultArray;
  public static String  jdtStatus;
  public static String  jdtLogMessage;
  public static String  jdtPublishDiagnostics;
  public static String  jdtEditCommand;
  public static String  jdtLanguage;
  public static String  jdtWindow;
  public static String  jdtTextDocument;
  public static String  jdtMethod;

  /*** Loads the strings once; later calls do nothing. */
  public static void loadStrings(Resources res) {
    // compilerBootClassPath is assigned first, so once it is non-null the method returns at once.
    // The values therefore come from the Resources given on the first call, and Resources passed
    // on later calls are ignored.
    if (compilerBootClassPath != null) {
      return;
    }
    // getString resolves against the Resources configuration at the time of the call. The cached
    // text reflects the locale of the first load and does not follow later configuration changes.
    compilerBootClassPath = res.getString(R.string.compiler_boot_class_path);
    compilerJavaExtension = res.getString(R.string.compiler_java_extension);
    jdtInitialize = res.getString(R.string.jdt_initialize);
    jdtExit = res.getString(R.string.jdt_exit);
    jdtDidClose = res.getString(R.string.jdt_did_close);
    jdtDidClose1 = res.getString(R.string.jdt_did_close1);
    jdtDidChange = res.getString(R.string.jdt_did_change);
    jdtDocumentSymbol = res.getString(R.string.jdt_document_symbol);
    res.getString(R.string.jdt_code_action);
    res.getString(R.string.jdt_code_lens);
    res.getString(R.string.jdt_code_lens_resolve);
    jdtHover = res.getString(R.string.jdt_hover);
    jdtRename = res.getString(R.string.jdt_rename);
    res.getString(R.string.jdt_will_rename_files);
    res.getString(R.string.jdt_completion);
    res.getString(R.string.jdt_completion_resolve);
    res.getString(R.string.jdt_definition);
    jdtReferences = res.getString(R.string.jdt_references);
    res.getString(R.string.jdt_document_highlight);
    jdtDidChangeWorkspace = res.getString(R.string.jdt_did_change_workspace);
    res.getString(R.string.jdt_build_workspace);
    jdtDidOpen = res.getString(R.string.jdt_did_open);
    jdtDidSave = res.getString(R.string.jdt_did_save);
    jdtId = res.getString(R.string.jdt_id);
    jdtFileAbsolute = res.getString(R.string.jdt_file_absolute);
    compilerJrePath = res.getString(R.string.compiler_jre_path);
    jdtJava = res.getString(R.string.jdt_java);
    jdtParams = res.getString(R.string.jdt_params);
    jdtResult = res.getString(R.string.jdt_result);
    jdtStarted = res.getString(R.string.jdt_started);
    jdtReady = res.getString(R.string.jdt_ready);
    jdtResultArray = res.getString(R.string.jdt_result_array);
    jdtStatus = res.getString(R.string.jdt_status);
    jdtLogMessage = res.getString(R.string.jdt_log_message);
    jdtPublishDiagnostics = res.getString(R.string.jdt_publish_diagnostics);
    jdtEditCommand = res.getString(R.string.jdt_none);
    jdtLanguage = res.getString(R.string.jdt_language);
    jdtWindow = res.getString(R.string.jdt_window);
    jdtTextDocument = res.getString(R.string.jdt_text_document);
    jdtMethod = res.getString(R.string.jdt_method);
  }

}
