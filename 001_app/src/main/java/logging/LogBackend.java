/*
 * A shared backend that is created lazily and whose verbose, debug, warn and error methods all
 * discard the message.
 */
package logging;

public class LogBackend {

	public static LogBackend instance;
	
	public static synchronized LogBackend getInstance() {
		if(instance == null) instance = new LogBackend();
		return instance;
	}
	
	public void verbose(String x) {
		
	}
	
	public void debug(String x) {
		
	}
	
	public void warn(String x) {
		
	}

	public void error(String x) {

	}

}
