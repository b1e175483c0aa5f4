/*
 * Static, stateless helpers for the app's text protocol: taking a value from between two markers,
 * checking a phone number or form text, URL-encoding, a form POST that reports every failure as
 * text starting with "404", and reading the app's version name.
 */
package http;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class HttpUtils {

	/**
	 * The text between the first start and the next end after it; "" when either is missing.
	 */
	public static String getstr(String s, String start, String end) {
		// For getstr("&appid=wx1&sign=ab&", "&appid=", "&"), from is 0 + 7 = 7 and the next "&" is
		// at 10, giving "wx1".
		int from = s.indexOf(start);
		if (from < 0) {
			return "";
		}
		from += start.length();
		int to = s.indexOf(end, from);
		return to < 0 ? "" : s.substring(from, to);
	}

	/** A mainland mobile number: 11 digits starting 13 to 19. */
	public static boolean isMobile(String s) {
		// matches needs the whole string: "1380013800", with only ten digits, fails, and so does
		// any number starting with 12.
		return s.matches("1[3-9]\\d{9}");
	}

	/** True when s holds a character that breaks the "|"-separated body or the page. */
	public static boolean isExCharx(String s) {
		for (char c : s.toCharArray()) {
			// Any of | < > & ' " or backslash rejects the text; an empty string passes.
			if ("|<>&'\"\\".indexOf(c) >= 0) {
				return true;
			}
		}
		return false;
	}

	public static String toURLEncoded(String s) {
		try {
			// Spaces become "+" and "|" becomes %7C; on an exception the result is "" instead of a
			// throw.
			return URLEncoder.encode(s, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * POSTs body to url and returns the reply decoded with charset. Any failure, a reply code that
	 * is not 2xx included, gives a text containing "404".
	 */
	public static String sentPostMethod(String url, String charset, String body,
			Context context, int timeout) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes(charset));
			out.close();
			// Dividing by 100 accepts any 2xx code; a 500 reply returns "404 500" without the body
			// being read.
			if (conn.getResponseCode() / 100 != 2) {
				return "404 " + conn.getResponseCode();
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// read returns -1 at the end of the stream, which ends the loop. The bytes are
			// gathered before decoding, so a multi-byte character split across reads still decodes
			// whole.
			for (int n; (n = in.read(buf)) > 0;) {
				reply.write(buf, 0, n);
			}
			in.close();
			return reply.toString(charset);
		} catch (Exception e) {
			// The exception's text follows "404 ", so callers only need to look for "404".
			return "404 " + e;
		}
	}

	public static String getVersionName(Context context) throws PackageManager.NameNotFoundException {
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
	}
}
