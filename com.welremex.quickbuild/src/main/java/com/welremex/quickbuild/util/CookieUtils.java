package com.welremex.quickbuild.util;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Reads and writes cookies valid for the whole site. Values are stored as given, so they must 
 * hold only characters allowed in a cookie value.
 */
public class CookieUtils {

	/**
	 * Saved cookies last one year.
	 */
	private static final int MAX_AGE = 365*24*3600;
	
	/**
	 * Get value of the cookie of specified name sent with the request.
	 * 
	 * @return
	 * 			value of the cookie, or <tt>null</tt> if the request does not carry such cookie
	 */
	public static String getCookieValue(HttpServletRequest request, String name) {
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for (Cookie cookie: cookies) {
				if (cookie.getName().equals(name))
					return cookie.getValue();
			}
		}
		return null;
	}
	
	public static void saveCookie(HttpServletResponse response, String name, String value) {
		Cookie cookie = new Cookie(name, value);
		cookie.setPath("/");
		cookie.setMaxAge(MAX_AGE);
		cookie.setHttpOnly(true);
		response.addCookie(cookie);
	}
	
	/**
	 * Tell the browser to drop cookie of specified name. 
	 */
	public static void removeCookie(HttpServletResponse response, String name) {
		Cookie cookie = new Cookie(name, "");
		cookie.setPath("/");
		cookie.setMaxAge(0);
		response.addCookie(cookie);
	}
	
}
