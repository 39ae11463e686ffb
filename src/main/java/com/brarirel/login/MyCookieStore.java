/*
 * Persists a single MyCookie as XML under one key in a private SharedPreferences file and reads it
 * back. saveCookie serialises the cookie with XmlParser and overwrites any earlier value.
 * getCookie returns null when nothing has been saved; otherwise it returns the object parsed from
 * the stored XML.
 */
package com.brarirel.login;

import android.content.Context;
import android.content.SharedPreferences;

import com.brarirel.pdf.reader.BaseApplication;
import com.brarirel.pdf.reader.XmlParser;

public class MyCookieStore {
    public static final String COOKIE_KEY = "COOKIE_KEY";
    public static final String COOKIE_STORE_NAME = "COOKIE_STORE_NAME";

    public static boolean saveCookie(MyCookie cookie) {
        String xml = XmlParser.GenerateXML(cookie);
        Context ctx = BaseApplication.getContext();
        SharedPreferences pref = ctx.getSharedPreferences(
                COOKIE_STORE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(COOKIE_KEY, xml);
        // commit writes synchronously and returns whether the write succeeded.
        return editor.commit();
    }

    public static MyCookie getCookie() {
        Context ctx = BaseApplication.getContext();
        SharedPreferences pref = ctx.getSharedPreferences(
                COOKIE_STORE_NAME, Context.MODE_PRIVATE);
        String xml = pref.getString(COOKIE_KEY, null);
        return xml == null ? null : (MyCookie) XmlParser.fromXML(xml);
    }
}
