/*
 * Contract exposing source and output argument arrays, with prepare and finish steps that may
 * throw.
 */
package app.launch;

public interface Launcher {

  String[] getSourceArgs();

  void prepare() throws Exception;

  String[] getOutputArgs();

  void finish() throws Exception;

}
