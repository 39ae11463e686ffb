package com.brarirel.login;

/**
 * MyCookieStore 保存的 cookie
 */
public class MyCookie {
}
