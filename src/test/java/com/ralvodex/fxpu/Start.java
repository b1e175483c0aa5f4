/*
 * Starts the app under Robolectric with a local ShopServer on its default port, then prints the
 * visible text of the first screen and every post the app made, for checking by eye.
 */
package com.ralvodex.fxpu;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

import shop.ShopServer;

/**
 * Starts the app as Android would, under Robolectric, beside the stand-in shop server, and prints
 * what the first screen shows: mvn test -Dtest=Start
 */
public class Start extends AppTestBase {
	@Test
	public void start() throws Exception {
		ShopServer server = new ShopServer(ShopServer.PORT, false);
		MainActivity main = startApp();
		System.out.println("== " + main.getClass().getSimpleName() + " shows:");
		print(main.getWindow().getDecorView());
		for (String post : posts) {
			System.out.println("POST " + post);
		}
		server.stop();
	}

	/**
	 * Walks the view tree depth-first; a view that is not VISIBLE is skipped together with all its
	 * children, and only non-empty TextView texts are printed.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
