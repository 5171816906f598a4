/*
 * Counts started activities to know when the app is in the foreground. It switches news visibility
 * and MailSync's frequent mode on that count. While watching is on, MailSync stays frequent in the
 * background too.
 */
package tech.calnolix.portal;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public final class PortalApplication extends Application implements Application.ActivityLifecycleCallbacks {
  StudioNews news;
  /**
   * The number of activities started but not yet stopped.
   */
  private int visible;
  private boolean watching;

  @Override
  public void onCreate() {
    super.onCreate();
    news = new StudioNews(this);
    registerActivityLifecycleCallbacks(this);
  }

  void watch(boolean enabled) { // Ajuste la cadence de fond au niveau process.
    watching = enabled;
    // The setting is applied at once only in the background. In the foreground, frequent mode is
    // already on.
    if (visible == 0) MailSync.frequent(this, enabled);
  }

  @Override
  public void onActivityStarted(Activity activity) {
    // Only the first visible activity acts. If watching is on, frequent mode was already enabled.
    if (++visible == 1) {
      news.visible(true);
      if (!watching) MailSync.frequent(this, true);
    }
  }

  @Override
  public void onActivityStopped(Activity activity) {
    if (--visible == 0) {
      news.visible(false);
      if (!watching) MailSync.frequent(this, false);
    }
  }

  @Override public void onActivityResumed(Activity activity) { news.resume(activity); AnimaDock.attach(activity); }
  @Override public void onActivityPaused(Activity activity) { news.pause(activity); }
  @Override public void onActivityDestroyed(Activity activity) { AnimaDock.detach(activity); }
  @Override public void onActivityCreated(Activity a, Bundle b) { }
  @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
}
