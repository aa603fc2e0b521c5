// Stands in for Smack's Android start-up class org.jivesoftware.smack.SmackAndroid (asmack; not in the served
// smack 3.2.1): keeps the application context for the classes that ask for it, and points Smack's debugger
// at its console one (the default one is a Swing window, which can't start here or on Android).
package org.jivesoftware.smack;

import android.content.Context;

public class SmackAndroid {

    private static Context sContext;

    public static synchronized void init(Context context) {
        sContext = context.getApplicationContext();
        if (System.getProperty("smack.debuggerClass") == null) {
            System.setProperty("smack.debuggerClass", "org.jivesoftware.smack.debugger.ConsoleDebugger");
        }
    }

    public static synchronized Context getAndroidContext() {
        return sContext;
    }
}
