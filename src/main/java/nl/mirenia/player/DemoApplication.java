/*
 * When the process starts, stores the application in a static field and then initialises the demo
 * license state.
 */
package nl.mirenia.player;

import android.app.Application;

public final class DemoApplication extends Application {

  static DemoApplication instance;

  @Override
  public void onCreate() {
    super.onCreate();
    instance = this;
    DemoLicense.init(this);
  }
}
