package com.galralia.app;

import android.app.Application;

/** The manifest's Application: creates the notification channels on every start. */
public class App extends Application {

    /** True only while MainActivity is resumed (CallActivity does not count). */
    static volatile boolean foreground;

    @Override public void onCreate() {
        super.onCreate();
        Notifier.channels(this);
    }
}
