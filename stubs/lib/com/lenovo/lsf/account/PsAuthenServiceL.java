// Stands in for the vendor account sign-in SDK, com.lenovo.lsf.account.PsAuthenServiceL (not served by a
// registry; a sign-in service is not rebuilt). Signed in only where the system property "lsf.account" names
// an account (unset: signed out). A signed-in account gets a service ticket per realm, a new one on refresh.
package com.lenovo.lsf.account;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class PsAuthenServiceL {

    public interface OnAuthenListener {
        void onFinished(boolean isLogin, String info);
    }

    private static final Map<String, String> sTickets = new HashMap<String, String>();

    public static String getUserName(Context context) {
        String account = System.getProperty("lsf.account");
        return account == null || account.length() == 0 ? null : account;
    }

    /** The ticket for realm, or null when signed out; refresh replaces a ticket given before. */
    public static synchronized String getStData(Context context, String realm, boolean refresh) {
        String account = getUserName(context);
        if (account == null) {
            return null;
        }
        String key = account + "\n" + realm;
        if (refresh || !sTickets.containsKey(key)) {
            sTickets.put(key, "ST-" + UUID.randomUUID());
        }
        return sTickets.get(key);
    }

    /** Like getStData, then tells the listener whether the account is signed in, with the ticket. */
    public static String getStData(Context context, String realm, OnAuthenListener listener, boolean refresh) {
        String st = getStData(context, realm, refresh);
        listener.onFinished(st != null, st);
        return st;
    }

    /** The SDK's account page; the stand-in has none to show. */
    public static void showAccountPage(Context context, String realm) {
    }
}
