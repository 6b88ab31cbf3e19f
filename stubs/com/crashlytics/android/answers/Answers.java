/*
 * Stand-in for Crashlytics Answers (analytics), which no registry serves: a custom event is
 * written to the log with its attributes instead of being sent.
 */
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
  private static final Answers INSTANCE = new Answers();

  public static Answers getInstance() {
    return INSTANCE;
  }

  public void logCustom(CustomEvent event) {
    Log.i("Answers", event.toString());
  }
}
