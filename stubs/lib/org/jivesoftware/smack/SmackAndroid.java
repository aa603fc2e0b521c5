// Stands in for Smack's Android start-up class org.jivesoftware.smack.SmackAndroid (asmack; not in the served
// smack 3.2.1): keeps the application context for the classes that ask for it.
package org.jivesoftware.smack;

import android.content.Context;

public class SmackAndroid {

    private static Context sContext;

    public static synchronized void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static synchronized Context getAndroidContext() {
        return sContext;
    }
}
