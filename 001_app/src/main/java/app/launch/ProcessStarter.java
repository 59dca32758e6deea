/*
 * Contract for starting a process from an argument array and returning it.
 */
package app.launch;

public interface ProcessStarter {

  Process start(String[] args);

}
