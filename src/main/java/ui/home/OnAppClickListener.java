package ui.home;

import android.content.pm.ApplicationInfo;

/**
 * Callback through which the adapter reports a tapped app to its host.
 */
interface OnAppClickListener {
  void onAppClicked(ApplicationInfo item);
}
