package app.perf;

import com.google.firebase.perf.session.PerfSession;

/** Callback class to be notified of Sessions state changes. */
public interface PerfSessionListener {

  /**
   * Called with the current session.
   *
   * @param session active foreground session which can be used for event logging.
   */
  public void onSession(PerfSession session);
}
