/*
 * Checks MainActivity and its two tabs through their views, their web clients and the posts kept
 * by the recording WebView shadow. It covers the loads at startup, when a shown tab reloads, how
 * each tab routes links, serves assets and shows errors, the cart tab's login gate, and where
 * results from other screens land. Each tab switch is followed by idle, because fragment
 * transactions run on the main looper.
 */
package com.ralvodex.fxpu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import publicdata.Data;

/** The start, both tabs and the routing of screens' results. */
public class AppTest extends AppTestBase {

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String started(Activity from) {
		// getNextStartedActivity returns and removes the oldest started intent, so each call
		// checks the next screen opened.
		return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void startsOnHomeTabAndSwitchesTabsByHideAndShow() {
		MainActivity main = startApp();
		assertEquals("附小铺", text(main.spareFragment.getView(), R.id.space_title));
		// Both tabs load at start, the hidden cart tab included, and post "Name=none" before any
		// login.
		assertTrue(posts.contains(INDEX + "indexpage.jsp Name=none"));
		assertTrue(posts.contains(INDEX + "find.jsp Name=none"));
		assertTrue(main.talkFragment.isHidden());
		main.findViewById(R.id.tab_talk).performClick();
		idle();
		assertTrue(main.spareFragment.isHidden());
		assertTrue(main.talkFragment.isVisible());
		// The cart tab stamped its own first load, so its first show does not load it again.
		assertEquals(2, posts.size());
		main.findViewById(R.id.tab_home).performClick();
		idle();
		assertTrue(main.spareFragment.isVisible());
	}

	@Test
	public void homeTabReloadsOnShowWhenFlaggedOrAfterTenMinutes() {
		MainActivity main = startApp();
		long now = System.currentTimeMillis() / 1000;
		// 590 seconds ago is under ten minutes, so hiding and showing the home tab loads nothing.
		// 602 seconds ago is past it, and the next show posts the index page again.
		Data.setwebtime(String.valueOf(now - 590));
		main.showTab(main.talkFragment);
		main.showTab(main.spareFragment);
		idle();
		assertEquals(2, posts.size());
		Data.setwebtime(String.valueOf(now - 602));
		main.showTab(main.talkFragment);
		main.showTab(main.spareFragment);
		idle();
		assertEquals(INDEX + "indexpage.jsp Name=none", lastPost());
		posts.clear();
		// A raised refresh flag forces one load on the next show and is set back to "0".
		Data.setrefresh("1");
		main.showTab(main.talkFragment);
		main.showTab(main.spareFragment);
		idle();
		assertEquals(1, posts.size());
		assertEquals("0", Data.getrefresh());
	}

	@Test
	public void cartTabReloadsOnShowOnlyOnTheFindPage() {
		MainActivity main = startApp();
		// refreshx makes the cart tab reload find.jsp on show, and is then cleared.
		Data.setrefreshx("1");
		main.showTab(main.talkFragment);
		idle();
		assertEquals(INDEX + "find.jsp Name=none", lastPost());
		assertEquals("0", Data.getrefreshx());
		Data.setName("13800138000");
		// Once logged in, the publish tap leaves the find page. After that even a carttime of 0
		// brings no reload on show, since reloads happen only on the find page.
		main.talkFragment.getView().findViewById(R.id.fb_memu_title).performClick();
		posts.clear();
		Data.setcarttime("0");
		main.showTab(main.spareFragment);
		main.showTab(main.talkFragment);
		idle();
		assertTrue(posts.isEmpty());
	}

	@Test
	public void homeTabRoutesLinksServesAssetsAndShowsErrors() {
		MainActivity main = startApp();
		View tab = main.spareFragment.getView();
		WebView view = web(tab);
		WebViewClient client = client(view);
		// True means the app handles the link itself: a show.jsp link opens Sparezi and leaves its
		// address in Data.getA.
		assertTrue(client.shouldOverrideUrlLoading(view, INDEX + "show.jsp?id=3"));
		assertEquals(Sparezi.class.getName(), started(main));
		assertEquals(INDEX + "show.jsp?id=3", Data.getA());
		client.shouldOverrideUrlLoading(view, INDEX + "login.jsp");
		assertEquals(zzz.class.getName(), started(main));
		// news.jsp stays in the tab, posted with the name and with the back title shown; a link to
		// another host is loaded into the WebView as it is.
		client.shouldOverrideUrlLoading(view, INDEX + "news.jsp");
		assertEquals(View.VISIBLE, tab.findViewById(R.id.space_memu_title).getVisibility());
		assertEquals(INDEX + "news.jsp Name=none", lastPost());
		client.shouldOverrideUrlLoading(view, "http://other.example/a.jsp");
		assertEquals("http://other.example/a.jsp", shadowOf(view).getLastLoadedUrl());
		posts.clear();
		// The back title hides itself. The back tap and the refresh each post once, the last post
		// being the index page.
		tab.findViewById(R.id.space_memu_title).performClick();
		assertEquals(View.INVISIBLE, tab.findViewById(R.id.space_memu_title).getVisibility());
		main.spareFragment.onRefresh();
		assertEquals(2, posts.size());
		assertEquals(INDEX + "indexpage.jsp Name=none", lastPost());

		// Known assets are answered from inside the app; an unknown one returns null, so the
		// WebView fetches it itself.
		assertNotNull(client.shouldInterceptRequest(view, INDEX + "wap/style.css"));
		assertNull(client.shouldInterceptRequest(view, INDEX + "missing.css"));
		// An error title swaps in the error background, and a refresh puts the normal background
		// back.
		errorTitleBlanksThePageOnce(view, "500 - Internal");
		assertEquals(R.drawable.error, shadowOf(view.getBackground()).getCreatedFromResId());
		main.spareFragment.onRefresh();
		assertEquals(R.drawable.bgpic, shadowOf(view.getBackground()).getCreatedFromResId());
		// A finished page gets a javascript: URL loaded into it.
		client.onPageFinished(view, INDEX + "indexpage.jsp");
		assertTrue(shadowOf(view).getLastLoadedUrl().startsWith("javascript:"));
	}

	@Test
	public void cartTabPublishNeedsLoginAndBackReturnsToFind() {
		MainActivity main = startApp();
		main.findViewById(R.id.tab_talk).performClick();
		idle();
		View tab = main.talkFragment.getView();
		// While logged out, publishing shows a CustomDialog; its button closes it and opens the
		// login screen.
		tab.findViewById(R.id.fb_memu_title).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof CustomDialog && dialog.isShowing());
		find(dialog.getWindow().getDecorView(), Button.class).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(zzz.class.getName(), started(main));

		// Once logged in, publishing posts fb.jsp and retitles the tab. Refresh reloads the same
		// page, and the back title returns to find.jsp.
		Data.setName("13800138000");
		tab.findViewById(R.id.fb_memu_title).performClick();
		assertEquals(INDEX + "fb.jsp Name=13800138000", lastPost());
		assertEquals("购买", text(tab, R.id.fb_title));
		main.talkFragment.onRefresh();
		assertEquals(INDEX + "fb.jsp Name=13800138000", lastPost());
		tab.findViewById(R.id.fh_memu_title).performClick();
		assertEquals(INDEX + "find.jsp Name=13800138000", lastPost());
		assertEquals("发现", text(tab, R.id.fb_title));

		WebView view = web(tab);
		// Order links open Sparezi, other hosts return false so the WebView loads them itself, and
		// news.jsp is posted inside the tab.
		assertTrue(client(view).shouldOverrideUrlLoading(view, INDEX + "buy_order.jsp?id=1"));
		assertEquals(Sparezi.class.getName(), started(main));
		assertFalse(client(view).shouldOverrideUrlLoading(view, "http://other.example/a.jsp"));
		assertTrue(client(view).shouldOverrideUrlLoading(view, INDEX + "news.jsp"));
		assertEquals(INDEX + "news.jsp Name=13800138000", lastPost());
		// A load error shows the error background, as an error title does.
		client(view).onReceivedError(view, -2, "down", INDEX);
		assertEquals(R.drawable.error, shadowOf(view.getBackground()).getCreatedFromResId());
		errorTitleBlanksThePageOnce(view, "Error");
		// The before-unload prompt is answered OK without asking, as the single true in answers
		// shows.
		shadowOf(view).getWebChromeClient().onJsBeforeUnload(view, INDEX, "leave?", dialogResult());
		assertEquals(Arrays.asList(true), answers);
	}

	@Test
	public void resultsRouteToTheTabs() {
		MainActivity main = startApp();
		posts.clear();
		// "no" is ignored, so nothing reloads.
		main.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("statestr", "no"));
		idle();
		assertTrue(posts.isEmpty());

		Data.setName("13800138000");
		// "loginok" reloads the visible home tab with the new name and raises the cart tab's flag.
		main.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("statestr", "loginok"));
		idle();
		assertEquals(INDEX + "indexpage.jsp Name=13800138000", lastPost());

		// "mycart" switches to the cart tab, whose show acts on the flag the login left and
		// reloads find.jsp.
		main.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("statestr", "mycart"));
		idle();
		assertTrue(main.talkFragment.isVisible());
		assertEquals(INDEX + "find.jsp Name=13800138000", lastPost());
		posts.clear();
		Data.setrefreshx("1");
		// With the cart tab already on screen, the reload runs inside onActivityResult itself, so
		// no idle is needed before the check.
		main.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("statestr", "mycart"));
		assertEquals(INDEX + "find.jsp Name=13800138000", lastPost());
	}
}
