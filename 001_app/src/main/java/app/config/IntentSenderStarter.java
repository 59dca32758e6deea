package app.config;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

/** An interface for a context in which an {@link IntentSender} can be started. */
public interface IntentSenderStarter {
  /** Starts the given {@link IntentSender}. */
  void startIntentSender(
      IntentSender intentSender,
      int requestCode,
      Intent fillInIntent,
      int flagsMask,
      int flagsValues,
      int extraFlags,
      Bundle options)
      throws IntentSender.SendIntentException;
}
