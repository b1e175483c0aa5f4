/*
 * Shared setup for the app's Robolectric tests. PostShadow replaces WebView.postUrl so every post
 * is recorded in posts and nothing loads. resetState puts Data and both lists back before each
 * test, since all are static and outlive a test. Helpers start the app, run the main looper, find
 * views and web clients, open a page screen, answer script dialogs and wait for background work.
 */
package com.ralvodex.fxpu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import publicdata.Data;

/** Starts the app from MainActivity and records what its WebViews post. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.PostShadow.class)
public abstract class AppTestBase {
	static final String INDEX = "http://127.0.0.1:18080/";
	/** Every postUrl as "url body". */
	static final List<String> posts = new ArrayList<>();
	/** How the pages' script dialogs were answered: true for OK, false for cancel. */
	static final List<Boolean> answers = new ArrayList<>();

	/**
	 * Only postUrl is replaced; other WebView calls keep the shadow's usual behaviour, which
	 * records the last loaded URL and the clients that were set.
	 */
	@Implements(WebView.class)
	public static class PostShadow extends ShadowWebView {
		@Implementation
		protected void postUrl(String url, byte[] postData) {
			// Recorded as "url body", for example INDEX + "find.jsp Name=none".
			posts.add(url + " " + new String(postData));
		}
	}

	@Before
	public void resetState() {
		posts.clear();
		answers.clear();
		Data.setName("none");
		Data.setwebtime("0");
		Data.setcarttime("0");
		Data.setrefresh("0");
		Data.setrefreshx("0");
	}

	static MainActivity startApp() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return main;
	}

	static void idle() {
		// Runs every task due on the main looper, which commits fragment transactions and delivers
		// results posted there.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String lastPost() {
		// On an empty list get(-1) throws, so call this only after a post is expected.
		return posts.get(posts.size() - 1);
	}

	/** The first view of that type under root. */
	static <T extends View> T find(View root, Class<T> type) {
		// Depth first, checking the root and then each child's subtree in order, so the first
		// match in layout order wins; null when there is none.
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static WebView web(View root) {
		return find(root, WebView.class);
	}

	/** Opens a page from the home tab as a tap on its link does. */
	static Sparezi open(String url) {
		MainActivity main = startApp();
		WebView view = web(main.spareFragment.getView());
		// The home tab's client turns the link into a started Sparezi intent, which buildActivity
		// then uses.
		client(view).shouldOverrideUrlLoading(view, url);
		Sparezi page = Robolectric.buildActivity(Sparezi.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
		idle();
		return page;
	}

	/** A script dialog's result that records its answer in answers. */
	static JsResult dialogResult() {
		// The receiver runs on confirm or cancel and records getResult, which is true for confirm.
		return new JsResult(result -> answers.add(result.getResult()));
	}

	/** An error title blanks the page, once: the blank page then finishes as any other page. */
	static void errorTitleBlanksThePageOnce(WebView view, String title) {
		// The title alone blanks the page. The two finishes show that the blank page is not
		// blanked again and instead gets the page script like any other page.
		shadowOf(view).getWebChromeClient().onReceivedTitle(view, title);
		assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
		client(view).onPageFinished(view, "about:blank");
		client(view).onPageFinished(view, "about:blank");
		assertTrue(shadowOf(view).getLastLoadedUrl().startsWith("javascript:"));
	}

	static WebViewClient client(WebView view) {
		return shadowOf(view).getWebViewClient();
	}

	/** Runs the main looper until cond holds: background tasks post their results there. */
	static void waitFor(BooleanSupplier cond) throws InterruptedException {
		// At most 500 rounds of 20 ms, about ten seconds. It returns without failing when time
		// runs out, so the caller's next assert reports it.
		for (int i = 0; i < 500 && !cond.getAsBoolean(); i++) {
			Thread.sleep(20);
			idle();
		}
	}

	/** Text of the latest toast, plain or built from the toast_message layout. */
	static String toast() {
		if (ShadowToast.getLatestToast() == null) {
			return null;
		}
		View view = ShadowToast.getLatestToast().getView();
		// A toast with no custom view falls back to its plain text.
		return view == null ? ShadowToast.getTextOfLatestToast()
				: ((TextView) view.findViewById(R.id.error)).getText().toString();
	}
}
