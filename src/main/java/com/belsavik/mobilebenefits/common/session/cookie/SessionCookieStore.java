package com.belsavik.mobilebenefits.common.session.cookie;

import android.content.Context;
import android.webkit.CookieManager;

/**
 * The session cookies of the app's web views. The app keeps its cookies only in the WebView
 * CookieManager (the HSA investments site and its logout), so this store works on that manager.
 */
public class SessionCookieStore {
    private static SessionCookieStore instance;

    private SessionCookieStore() {
    }

    /**
     * The context is not kept; the cookie manager is shared by the whole process.
     */
    public static SessionCookieStore getInstance(Context context) {
        if (instance == null) {
            instance = new SessionCookieStore();
        }
        return instance;
    }

    /**
     * Removes the session cookies and writes the change to storage.
     */
    public void clear() {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeSessionCookies(null);
        cookieManager.flush();
    }
}
