/*
 * File, stream and XML helpers used across the app: listing and cancellable scanning of directory
 * trees, DOM-based XML edits, reading text and remote JSON, copying asset trees and directories,
 * deleting, clipboard copy, size formatting and a native library symlink. Paths are joined with
 * LocalizedStrings.backslash, so LocalizedStrings.loadStrings must have run first, or the text
 * "null" ends up inside the paths. Writes and deletes are bracketed by
 * ProjectWatcher.markPendingWrite before and ProjectWatcher.recordWrite after, with the second
 * call in a finally block so it runs on failure too. Most failures are swallowed and turned into
 * false, a snackbar or a SafeRunner report; they are not thrown.
 */
package app.io;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.system.ErrnoException;
import android.system.Os;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.zennotor.igneous.BaseActivity;
import com.zennotor.igneous.R;
import com.zennotor.igneous.screen.main.MainActivity;
import com.zennotor.igneous.screen.main.ProjectWatcher;
import com.zennotor.igneous.util.StoragePermissionNotGrantedException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import com.google.android.material.snackbar.Snackbar;
import app.ui.SnackbarHelper;

import logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class FileUtils {
    public static void setupActivity(MainActivity mainActivity) {

    }

    public static File fileOf(String path) {
        return new File(path);
    }

    public static String absolutePathOf(String path) {
        return new File(path).getAbsolutePath();
    }

    public static void reset() {

    }
  
  /**
   * Walks the tree depth first and returns the absolute paths of plain files in the order list()
   * gives them. A path that is not a directory, or cannot be listed, yields an empty list.
   */
  public static List<String> listFilePaths(String path) {
    List<String> paths = new ArrayList<>();
    String[] names = FileUtils.fileOf(path).list();
    if (names != null) {
      for (String name : names) {
        // Directories are descended into and add only their files; a directory path itself is
        // never added.
        if (FileUtils.fileOf(path + LocalizedStrings.backslash + name).isDirectory()) {
          paths.addAll(listFilePaths(path + LocalizedStrings.backslash + name));
        }
        else {
          paths.add(FileUtils.absolutePathOf(path + LocalizedStrings.backslash + name));
        }
      }
    }
    return paths;
  }
  
  /**
   * Returns at once; the scan runs on a new thread and its errors go through
   * SafeRunner.runSafely.
   */
  public static void scanInBackground(final String directory, final CancellableJob cancellableJob) {
    new Thread( () -> runScanOnExecutor(directory, cancellableJob)).start();
  }
  
  /**
   * Runs on the calling thread and hands each file's absolute path to update; directories are not
   * reported. If the job is already stopped on entry, nothing is listed.
   */
  public static void scanFiles(final String directory, CancellableJob cancellableJob) {
    String[] names = FileUtils.fileOf(directory).list();
    if (names != null && cancellableJob.isRunning()) {
      for (String name : names) {
        // Checked before every entry, so a cancel from another thread stops the walk within one
        // entry. A nested call that returns early drops back to this loop, which sees the same
        // flag and returns too.
        if (!cancellableJob.isRunning()) {
          return;
        }
        if (FileUtils.fileOf(directory + LocalizedStrings.backslash + name).isDirectory()) {
          scanFiles(directory + LocalizedStrings.backslash + name, cancellableJob);
        }
        else {
          cancellableJob.update(FileUtils.absolutePathOf(directory + LocalizedStrings.backslash + name));
        }
      }
    }
  }
  
  /**
   * index is the zero-based occurrence of tag tagName. Any failure, including no element at that
   * index, is swallowed. Because the file is only rewritten at the end, it is then left as it was.
   */
  public static void setXmlElementText(File file, String tagName, int index, String text) {
    try {
      Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
      document.getElementsByTagName(tagName).item(index).setTextContent(text);
      // Writes back with a default transformer, without the indent settings that appendXmlChildren
      // applies.
      TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document),
              new StreamResult(file));
    }
    catch (Exception ignored) {
    }
  }
  
  /**
   * Reads in 8192-character chunks; see readFileChunked for the decoding and error rules.
   */
  public static String readFile(String fileName) {
    return readFileChunked(fileName, 8192);
  }

  /**
   * bufferSize is the read buffer size and must be positive. The text is decoded with the platform
   * default charset. On any error this logs and reports, then returns the text read so far; it
   * never throws.
   */
  public static String readFileChunked(String fileName, int bufferSize) {
    FileInputStream fileInputStream = null;
    StringBuilder sb = new StringBuilder();
    try {
      fileInputStream = new FileInputStream(fileName);
      Reader reader = new InputStreamReader(fileInputStream);
      char[] buffer = new char[bufferSize];
      while (true) {
        int read = reader.read(buffer);
        if (read == -1) {
          break;
        }
        sb.append(buffer, 0, read);
      }
    }
    catch (Throwable th) {
      try {
        // Logs the file length and the buffer size, separated by a tab. A
        // StoragePermissionNotGrantedException from this step is ignored so the original error is
        // still reported next.
        Logger.getInstance().log(FileUtils.fileOf(fileName).length() + "\t" + bufferSize);
      }
      catch (StoragePermissionNotGrantedException ignored) {
      }
      SafeRunner.reportError(th);
    }
    finally {
      // Closing the byte stream also releases the file behind the reader, which is never closed
      // itself.
      if (fileInputStream != null) {
        try {
          fileInputStream.close();
        }
        catch (IOException e) {
        }
      }
    }
    return sb.toString();
  }
  
  /**
   * Reads one char at a time until read returns -1. The reader belongs to the caller and is left
   * open.
   */
  public static String readAll(Reader reader) throws IOException {
    StringBuilder sb = new StringBuilder();
    while (true) {
      int read = reader.read();
      if (read == -1) {
        return sb.toString();
      }
      sb.append((char) read);
    }
  }
  
  /**
   * Opens the URL through FirebasePerfUrlConnection.openStream, decodes the body as UTF-8 and
   * parses all of it as one JSON object. Try-with-resources closes the stream. Network errors
   * surface as IOException, and a body that is not a JSON object surfaces as JSONException.
   */
  public static JSONObject fetchJson(String url) throws IOException, JSONException {
      try (InputStream is = FirebasePerfUrlConnection.openStream(new URL(url))) {
      BufferedReader rd = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
      String jsonText = readAll(rd);
      return new JSONObject(jsonText);
    }
  }

  /**
   * Default predicate for readText: keeps every line.
   */
  public static boolean acceptAll(String line) {
    return true;
  }

  /**
   * Default mapper for readText: returns each line unchanged.
   */
  public static String identity(String line) {
    return line;
  }

  /**
   * Local functional interfaces; Mapper maps a value to a value of the same type.
   */
  public interface Predicate<T> { boolean test(T value); }
  public interface Mapper<T> { T apply(T value); }

  /**
   * Returns every line joined with "\n" and no trailing newline. Because readLine strips "\r\n",
   * "\r" and "\n" alike, Windows line ends come back as "\n".
   */
  public static String readText(InputStream in) {
    return readFilteredLines(in,
            FileUtils::acceptAll,
            FileUtils::identity);
  }

  /**
   * Keeps lines that pass isInRange, passes each through getText, and joins them with "\n". The
   * stream is decoded with the platform default charset and is always closed before returning.
   */
  public static String readFilteredLines(InputStream in,
                                         Predicate<String> isInRange,
                                         Mapper<String> getText) {
    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
    StringBuilder stringBuilder = new StringBuilder();
    String currentLine;
    try {
      while ((currentLine = bufferedReader.readLine()) != null) {
        if (isInRange.test(currentLine)) {
          stringBuilder.append(getText.apply(currentLine)).append("\n");
        }
      }
      // Drops the final separator. For the kept lines "a" and "b", the builder holds "a\nb\n" and
      // the result is "a\nb"; with no kept lines it is "". If readLine throws partway, this step
      // is skipped and the text read so far is returned with its trailing "\n".
      if (stringBuilder.length() > 0) {
        return stringBuilder.substring(0, stringBuilder.length() - 1);
      }
    }
    catch (IOException ignored) {
    }
    finally {
      try {
        in.close();
      }
      catch (IOException ignored) {
      }
    }
    return stringBuilder.toString();
  }

  
  /**
   * A plain file gives its own length. A directory gives the sum over its tree, recursing into
   * subfolders. A path that is missing or cannot be listed adds 0.
   */
  public static long computeSize(File file) {
    long total = 0;
    if (file.isFile()) {
      return file.length();
    }
    File[] listFiles = file.listFiles();
    if (listFiles != null) {
      for (File child : listFiles) {
        total += child.isFile() ? child.length() : computeSize(child);
      }
    }
    return total;
  }
  
  /**
   * A null text returns at once, before any ProjectWatcher call. FileWriter replaces any existing
   * content and uses the platform default charset. A write failure shows the exception message in
   * a long snackbar.
   */
  public static void writeFile(File file, String text) {
    if (text == null) {
      return;
    }
    // Marked before the writer opens the file, so the pending mark already exists when the file
    // changes.
    ProjectWatcher.markPendingWrite(file.getAbsolutePath());
    FileWriter fileWriter = null;
    BufferedWriter bufferedWriter = null;
    try {
      fileWriter = new FileWriter(file);
      bufferedWriter = new BufferedWriter(fileWriter);
      bufferedWriter.write(text);
    }
    catch (IOException e) {
      SnackbarHelper.postSnackbar(e.getMessage(), Snackbar.LENGTH_LONG);
    }
    finally {
      try {
        if (bufferedWriter != null) {
          bufferedWriter.flush();
          bufferedWriter.close();
        }
        if (fileWriter != null) {
          fileWriter.close();
        }
      }
      catch (IOException ignored) {
      }
      finally {
        // Sits in the innermost finally block so the write is recorded even when flushing or
        // closing throws.
        ProjectWatcher.recordWrite(file.getAbsolutePath());
      }
    }
  }
  
  /**
   * Builds one childXmlTag element whose sub-elements come from the rows of xmlChildTags, and
   * appends it under the parentTagIndex-th (zero-based) parentXmlTag. For example, rows
   * {"name","a"} and {"path","b"} produce a child holding a name element with text a and a path
   * element with text b. Any failure is swallowed, and because the file is written only at the
   * end, a failure leaves it unchanged.
   */
  public static void appendXmlChildren(File file, String parentXmlTag, String childXmlTag, int parentTagIndex, String[][] xmlChildTags) {
    try {
      Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
      Node parent = document.getElementsByTagName(parentXmlTag).item(parentTagIndex);
      Element child = document.createElement(childXmlTag);
      for (String[] nameAndText : xmlChildTags) {
        // Each row needs at least two entries: index 0 is the element name and index 1 is its
        // text.
        Element grandchild = document.createElement(nameAndText[0]);
        grandchild.appendChild(document.createTextNode(nameAndText[1]));
        child.appendChild(grandchild);
      }
      parent.appendChild(child);
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      // Both the indent flag and the property key for the indent amount come from resources; the
      // amount is 2.
      transformer.setOutputProperty(OutputKeys.INDENT, BaseActivity.appContext.getString(R.string.misc_parser_xml_indent));
      transformer.setOutputProperty(BaseActivity.appContext.getString(R.string.misc_parser_xml_indent_amount), String.valueOf(2));
      transformer.transform(new DOMSource(document), new StreamResult(file));
    }
    catch (Exception ignored) {
    }
  }
  
  /**
   * Same as copyAssetDirChecked with create set to true, so the destination folders are made along
   * the way.
   */
  public static boolean copyAssetDir(String fileName, String assetsPath, String copyDir, AssetManager am) {
    return copyAssetDirChecked(fileName, assetsPath, copyDir, true, am);
  }

  /**
   * Copies the asset folder assetsPath into copyDir under the name fileName. If mkdir fails, for
   * example because that folder already exists or its parent is missing, the method returns false
   * before copying anything. IOException and StoragePermissionNotGrantedException also give false.
   */
  public static boolean copyAssetDirChecked(String fileName, String assetsPath, String copyDir, boolean create, AssetManager am) {
    try {
      String[] assetsContent = am.list(assetsPath);
      if (create) {
        // Create sub-directory
        File destDir = FileUtils.fileOf(copyDir + LocalizedStrings.backslash + fileName);
        if (!destDir.mkdir()) {
          return false;
        }
      }
      return copyAssetEntries(fileName, assetsPath, copyDir, assetsContent, create, am);
    } catch (IOException | StoragePermissionNotGrantedException e) {
      return false;
    }
  }

  /**
   * Recursive copy of one asset folder's entries. result starts true and is only ever reassigned
   * from a recursive call, so a completed call always returns true and failures surface as
   * IOException.
   */
  public static boolean copyAssetEntries(String fileName, String assetsPath, String copyDir, String[] assetsContent, boolean create, AssetManager am) throws IOException {
    boolean result = true;
    for (String item : assetsContent) {
      String assetItemPath = assetsPath + LocalizedStrings.backslash + item;
      String assetItemFileName = fileName + LocalizedStrings.backslash + item;
      String[] subContent = am.list(assetItemPath);
      // destPath is only passed to DebugLog, whose body is empty.
      String destPath = copyDir + "/" + assetItemFileName;
      DebugLog.logInfo("EEEE", destPath);
      // An entry that lists children is treated as a folder. An entry that lists none, including
      // an empty asset folder, is opened as a file.
      if ((subContent != null) && (subContent.length > 0)) {
        if (create) {
          File destDir = FileUtils.fileOf(copyDir + LocalizedStrings.backslash + assetItemFileName);
          // When the subfolder cannot be made, its whole subtree is skipped and the loop moves to
          // the next entry.
          if (!destDir.mkdir()) {
            continue;
          }
        }
        result = copyAssetEntries(assetItemFileName, assetItemPath, copyDir, subContent, create, am);
      } else {
        // If file
        InputStream in = am.open(assetItemPath);
        OutputStream out;
        try {
          // If the output cannot be opened, the input is closed before rethrowing so it is not
          // left open.
          out = new FileOutputStream(FileUtils.fileOf(copyDir + LocalizedStrings.backslash + assetItemFileName));
        } catch (IOException | RuntimeException e) {
          in.close();
          throw e;
        }
        // copyStream closes both streams once the copy ends.
        copyStream(in, out);
      }
    }
    return result;
  }

  /**
   * Copies fromPath as a new subfolder of toDir; the source is kept.
   */
  public static boolean copyDirectory(String fromPath, String toDir) {
    return copyOrMoveDirectory(fromPath, toDir, false);
  }
  
  /**
   * Returns false unless fromDir is a directory and toDir already exists. It passes delete as
   * false, so the source is never removed; contentsOnly picks between copying the folder itself
   * and only its entries.
   */
  public static boolean copyOrMoveDirectory(String fromDir, String toDir, boolean contentsOnly) {
    try{
      File fromDirFile = FileUtils.fileOf(fromDir);
      if (!fromDirFile.isDirectory())
        return false;
      File toDirFile = FileUtils.fileOf(toDir);
      if (!toDirFile.exists())
        return false;
      return transferDirectory(fromDir, toDir, false, contentsOnly);
    } catch (StoragePermissionNotGrantedException e) {
      return false;
    }
  }
  
  /**
   * Copies fromDir's tree into toParentDir; with delete set, the source files and folders are
   * removed after they are copied. Existing files of the same name are overwritten. Example:
   * fromDir "a/src" with toParentDir "b" and contentsOnly false targets "b" joined with "src"
   * through LocalizedStrings.backslash.
   */
  public static boolean transferDirectory(String fromDir, String toParentDir, boolean delete, boolean contentsOnly) {
    try{
      File fromDirFile = FileUtils.fileOf(fromDir);
      // Unless only the contents are copied, the source folder is recreated inside the target
      if (!contentsOnly)
        toParentDir += LocalizedStrings.backslash + fromDirFile.getName();

      File toDir = FileUtils.fileOf(toParentDir);
      final File[] fromDirArray = fromDirFile.listFiles();
      // mkDir is true only when the target folder is missing and mkdir fails. In that case nothing
      // is copied and status starts false. mkdir makes a single level, so the parent must exist.
      final boolean mkDir = !toDir.exists() && !toDir.mkdir();
      boolean status = !mkDir;
      if (!mkDir && fromDirArray != null) {
        for (final File file : fromDirArray) {
          if (file.isFile()){
            InputStream in = new FileInputStream(file);
            OutputStream out;
            try {
              out = new FileOutputStream(FileUtils.fileOf(toParentDir + LocalizedStrings.backslash + file.getName()));
            } catch (IOException | RuntimeException e) {
              in.close();
              throw e;
            }
            // copyStream closes both streams. With delete set, each source file is removed after
            // its copy, and a failed removal turns status false.
            copyStream(in, out);
            //noinspection UnusedAssignment,ConstantConditions
            status = delete ? file.delete() && status : status;
          }
          else {
            //noinspection RedundantIfStatement,ConstantConditions
            if(!transferDirectory(file.getAbsolutePath(), toParentDir, delete, false) || !status){
              // Subfolders recurse with contentsOnly false so each keeps its own folder. A failure
              // sets status false while the loop carries on, and status goes back to true only
              // when it was already true, so one failure sticks.
              status = false;
            }
            else{
              status = true;
            }
          }
        }
      }
      //noinspection ConstantConditions
      return delete ? fromDirFile.delete() && status : status;
    }  catch (StoragePermissionNotGrantedException | IOException e) {
      // An I/O error partway returns false and leaves the part already copied in place.
      return false;
    }
  }
  
  /**
   * Plain copy with no cancellation check; both streams are closed when it returns or throws.
   */
  public static void copyStream(InputStream in, OutputStream out) throws IOException {
    copyStreamCancellable(in, out, null);
  }

  /**
   * Cancellation is checked after each 8192-byte chunk, so a cancelled copy leaves a truncated
   * output. Both streams are closed once the copy ends, whether it finished, was cancelled or failed.
   */
  public static void copyStreamCancellable(InputStream in, OutputStream out, AsyncTask task) throws IOException {
    // Transfer bytes from in to out
    byte[] buf = new byte[8192];
    int len;
    DebugLog.logVerbose("INFO", "copying");
    try {
      while ((len = in.read(buf)) != -1) {
        out.write(buf, 0, len);
        if (task != null && task.isCancelled())
          break;
      }
      DebugLog.logVerbose("INFO", "copy finished");
    } finally {
      try {
        in.close();
      } finally {
        out.close();
      }
    }
  }

  /** Replaces the clipboard contents. */
  public static void copyToClipboard(String text, Handler handler) {
    // The clipboard service is looked up on the calling thread; the clip is set on a new thread.
    final ClipboardManager clipboard =
            (ClipboardManager) BaseActivity.appContext.getSystemService(Context.CLIPBOARD_SERVICE);
    new Thread( () -> setClipboard(text, clipboard, handler)).start();
  }

  public static void setClipboard(String text, ClipboardManager clipboard, Handler handler) {
    final ClipData clip = ClipData.newPlainText("", text);
    clipboard.setPrimaryClip(clip);
    // The confirmation is posted through handler, so it runs on the thread that owns handler's
    // looper.
    handler.post( () -> showClipboardMessage());
  }

  public static void showClipboardMessage() {
    SnackbarHelper.postSnackbar(
                            BaseActivity.appContext.getString(R.string.message_other_clipboard),
                            Snackbar.LENGTH_SHORT);
  }

  /**
   * Brackets the recursive delete with ProjectWatcher calls; recordWrite sits in finally so it
   * runs even when deleteRecursive throws. Nested folders come back through this method, so each
   * one is marked as well.
   */
  public static boolean deleteDirectory(String dir) throws Exception {
    ProjectWatcher.markPendingWrite(dir);
    try {
      return deleteRecursive(dir);
    } finally {
      ProjectWatcher.recordWrite(dir);
    }
  }

  /**
   * Throws with a localized message when dir is not a directory. Files are deleted directly and
   * subfolders through deleteDirectory. The results of the child deletions are ignored.
   */
  public static boolean deleteRecursive(String dir) throws Exception {
    File currentDir = FileUtils.fileOf(dir);
    if(!currentDir.isDirectory())
      throw new Exception(BaseActivity.appContext.getString(R.string.message_exception_no_such_directory));
    String[] fileList = currentDir.list();
    if (fileList != null)
      for (short i = 0; i < fileList.length; i++) {
        if (FileUtils.fileOf(dir + LocalizedStrings.backslash + fileList[i]).isDirectory())
          deleteDirectory(dir + LocalizedStrings.backslash + fileList[i]);
        else
          FileUtils.fileOf(dir + LocalizedStrings.backslash + fileList[i]).delete();
      }
    // The result is whether the top folder itself was removed; that fails if any child is still
    // inside it.
    return  currentDir.delete();
  }

  /**
   * Returns false when the path is missing or cannot be deleted. recordWrite runs on both the
   * normal path and the exception path.
   */
  public static boolean deleteFile(String path) {
    ProjectWatcher.markPendingWrite(path);
    try {
      boolean deleted = FileUtils.fileOf(path).delete();
      ProjectWatcher.recordWrite(path);
      return deleted;
    } catch (StoragePermissionNotGrantedException e) {
      ProjectWatcher.recordWrite(path);
      return false;
    }
  }

  /**
   * Picks the largest unit whose value is strictly above 1. Sizes of zero or less return "0.0 B"
   * directly.
   */
  public static String formatFileSize(long size) {
    if (size <= 0)
      return "0.0 B";
    // Example: 1536 gives 1.5 KB because kilobytes is 1.5 and megabytes is below 1. Exactly 1024
    // gives kilobytes 1, which is not above 1, so it falls through to the byte branch.
    double kilobytes = (size / 1024.0);
    double megabytes = (size / 1048576.0);
    double gigabytes = (size / 1073741824.0);

    // The pattern ends in ".0#", so one or two decimals are shown; its integer part is built from
    // the hash and comma resource strings.
    final DecimalFormat decimalFormat = new DecimalFormat(LocalizedStrings.hash + LocalizedStrings.comma + LocalizedStrings.hash + LocalizedStrings.hash + LocalizedStrings.hash + ".0#");

    if (gigabytes > 1)
      return decimalFormat.format(gigabytes).concat(" GB");
    if (megabytes > 1)
      return decimalFormat.format(megabytes).concat(" MB");
    if (kilobytes > 1)
      return decimalFormat.format(kilobytes).concat(" KB");
    return decimalFormat.format(size).concat(" B");
  }
  
  /**
   * Only the first element with parentTag is checked. Any child node counts, including whitespace
   * text, and a missing tag gives false. Parse errors are thrown to the caller.
   */
  public static boolean hasXmlChildren(File file, String parentTag) throws IOException, ParserConfigurationException, SAXException {
    Node item = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName(parentTag).item(0);
    return item != null && item.getChildNodes().getLength() > 0;
  }

  /**
   * Creates a symlink at linkTarget, which is built from LocalizedStrings.filesDir plus a resource
   * path, pointing at a .so file in the app's native library folder. It returns true or throws:
   * RuntimeException when the parent folder cannot be made, ErrnoException when symlink fails.
   */
  public static boolean installNativeLibrary(ApplicationInfo info) throws ErrnoException {
    DebugLog.logDebug(FileUtils.class.getName(), "Installing: " + info.packageName);

    String linkSource      = info.nativeLibraryDir + "/libmunera.so";
    String linkTarget      = LocalizedStrings.filesDir + BaseActivity.appContext.getString(R.string.compiler_java_path);
    File targetDir = FileUtils.fileOf(linkTarget).getParentFile();

    if (!targetDir.isDirectory() && !targetDir.mkdirs())
      throw new RuntimeException("Unable to create directory: " + targetDir.getAbsolutePath());

    DebugLog.logDebug(FileUtils.class.getName(), "About to setup link: " + linkSource + " \u2190 " + linkTarget);

    File fd = new File(linkTarget);
    //noinspection ResultOfMethodCallIgnored
    fd.delete();
    Os.symlink(linkSource, linkTarget);
    return true;
  }

  /**
   * Synchronous scan on the calling thread; exceptions propagate.
   */
  public static void runScanTask(String directory, CancellableJob cancellableJob) {
    FileUtils.scanFiles(directory, cancellableJob);
  }

  /**
   * Runs the scan on the calling thread inside SafeRunner.runSafely, so an exception from scanning
   * or from update is reported, not thrown.
   */
  public static void runScanOnExecutor(final String path, final CancellableJob job) {
    SafeRunner.runSafely( () -> runScanTask(path, job));
  }
}
