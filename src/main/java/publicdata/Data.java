/*
 * Holds the app's shared values in static fields behind getters and setters, so every screen and
 * tab sees the same value for the life of the process. refresh is the home tab's reload flag and
 * refreshx the cart tab's; webtime and carttime record when each tab last loaded. name is the
 * logged-in phone, and stays "none" until a login sets it.
 */
package publicdata;

/**
 * App-wide state shared by the screens. Times are decimal epoch seconds and flags are "0" or "1",
 * so every default parses.
 */
public class Data {
	private static String a = "";
	private static String name = "none";
	private static String webtime = "0";
	private static String carttime = "0";
	private static String refresh = "0";
	private static String refreshx = "0";

	public static String getA() {
		return a;
	}

	public static void setA(String a) {
		Data.a = a;
	}

	public static String getName() {
		return name;
	}

	public static void setName(String name) {
		Data.name = name;
	}

	public static String getwebtime() {
		return webtime;
	}

	public static void setwebtime(String webtime) {
		Data.webtime = webtime;
	}

	public static String getcarttime() {
		return carttime;
	}

	public static void setcarttime(String carttime) {
		Data.carttime = carttime;
	}

	public static String getrefresh() {
		return refresh;
	}

	public static void setrefresh(String refresh) {
		Data.refresh = refresh;
	}

	public static String getrefreshx() {
		return refreshx;
	}

	public static void setrefreshx(String refreshx) {
		Data.refreshx = refreshx;
	}
}
