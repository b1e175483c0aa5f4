/*
 * Drives the login, registration and comment screens end to end against a local ShopServer. The
 * server is created before and stopped after each test, and its users and comments maps show what
 * reached it. Helpers type into fields, submit a registration and wait for its outcome, read a
 * screen's returned "statestr", and replay page script calls from another thread. Results pass
 * from screen to screen by calling onActivityResult directly with the intent the previous screen
 * set.
 */
package com.ralvodex.fxpu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import publicdata.Data;
import shop.ShopServer;

/** Comments, register and login against the stand-in shop server. */
public class AccountTest extends AppTestBase {
	static final String PHONE = "13800138000";
	ShopServer server;

	@Before
	public void startServer() throws Exception {
		// Each test gets a server of its own.
		server = new ShopServer(ShopServer.PORT, false);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	static Reguser register(String phone, String password, String again) throws Exception {
		Reguser reg = Robolectric.buildActivity(Reguser.class).setup().get();
		type(reg, R.id.regEditText1, phone);
		type(reg, R.id.regEditText2, password);
		type(reg, R.id.regEditText3, again);
		// Taking the toast count before the tap lets the wait tell a new toast from an older one,
		// since a rejected form leaves the screen open.
		int before = ShadowToast.shownToastCount();
		reg.findViewById(R.id.regTextView1).performClick();
		// A registration ends either by finishing the screen or by showing a toast; waitFor stops
		// at whichever comes first, or when its limit runs out.
		waitFor(() -> reg.isFinishing() || ShadowToast.shownToastCount() > before);
		return reg;
	}

	/** Page script calls the bridge on a thread of its own while the screen is drawn frame by frame. */
	static void fromPage(Runnable call) throws InterruptedException {
		// The looper runs for a second before and after the call, so work queued on the main
		// thread before it and by it has run before the test checks the screen.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		// The call runs on its own thread, as page script does, and join waits for it to return.
		Thread script = new Thread(call);
		script.start();
		script.join();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
	}

	static String result(Activity screen) {
		return shadowOf(screen).getResultIntent().getStringExtra("statestr");
	}

	@Test
	public void registersFromTheLoginScreenThenLogsInAndPagesPostTheNewName() throws Exception {
		MainActivity main = startApp();
		// Publishing from the cart tab while logged out shows a dialog whose button opens the
		// login screen.
		main.talkFragment.getView().findViewById(R.id.fb_memu_title).performClick();
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class).performClick();
		// The login screen is built from the intent MainActivity started, so it is created as that
		// tap would create it.
		zzz login = Robolectric.buildActivity(zzz.class, shadowOf(main).getNextStartedActivity()).setup().get();
		login.findViewById(R.id.loginTextView2).performClick();
		assertEquals(Reguser.class.getName(),
				shadowOf(login).getNextStartedActivity().getComponent().getClassName());

		Reguser reg = register(PHONE, "secret1", "secret1");
		assertEquals("reguser|" + PHONE + "|secret1|", result(reg));
		// The server stored the password under the phone.
		assertEquals("secret1", server.users.get(PHONE));

		// Handing Reguser's result to the login screen logs in without a tap. Its result then goes
		// to MainActivity, which reloads the home tab with the new name.
		login.onActivityResult(1, Activity.RESULT_OK, shadowOf(reg).getResultIntent());
		waitFor(login::isFinishing);
		assertEquals("loginok", result(login));
		assertEquals(PHONE, Data.getName());
		main.onActivityResult(1, Activity.RESULT_OK, shadowOf(login).getResultIntent());
		idle();
		assertEquals(INDEX + "indexpage.jsp Name=" + PHONE, lastPost());
	}

	@Test
	public void logsInWithAKeptPhoneAndPasswordOnly() throws Exception {
		// The account is put on the server directly, so only the login path is exercised.
		server.users.put(PHONE, "secret1");
		zzz login = Robolectric.buildActivity(zzz.class).setup().get();
		type(login, R.id.loginEditText1, PHONE);
		type(login, R.id.loginEditText2, "wrong12");
		login.findViewById(R.id.loginLinearLayout1).performClick();
		// A wrong password leaves the name at "none", the value resetState sets.
		waitFor(() -> toast() != null);
		assertTrue(toast().contains("不正确"));
		assertEquals("none", Data.getName());
		type(login, R.id.loginEditText2, "secret1");
		login.findViewById(R.id.loginLinearLayout1).performClick();
		waitFor(login::isFinishing);
		assertEquals(PHONE, Data.getName());

		zzz cancelled = Robolectric.buildActivity(zzz.class).setup().get();
		cancelled.findViewById(R.id.login_memu_title).performClick();
		assertEquals("no", result(cancelled));
	}

	@Test
	public void registerChecksRunInOrderAndEachReplyIsShown() throws Exception {
		// Each row holds a phone, a password, the repeat and a piece of the expected toast. The 5-
		// and 10-digit phones fail the phone check, five characters fall short of the 6 minimum, a
		// mismatch fails the repeat, and "|" is refused.
		List<String[]> rejected = Arrays.asList(
				new String[] {"13800", "secret1", "secret1", "手机号码"},
				new String[] {"1380013800", "secret1", "secret1", "手机号码"},
				new String[] {PHONE, "12345", "12345", "至少6位"},
				new String[] {PHONE, "secret1", "secret2", "不一致"},
				new String[] {PHONE, "sec|ret1", "sec|ret1", "|"});
		for (String[] form : rejected) {
			register(form[0], form[1], form[2]);
			assertTrue(form[3], toast().contains(form[3]));
		}
		// No rejected form reached the server.
		assertTrue(server.users.isEmpty());

		// The remaining replies depend on the server: a phone already taken, registration closed,
		// and no server at all, which gives the network-failure toast.
		server.users.put(PHONE, "other12");
		register(PHONE, "secret1", "secret1");
		assertTrue(toast().contains("已注册"));
		server.closed = true;
		register("13900139000", "secret1", "secret1");
		assertTrue(toast().contains("关闭"));
		server.stop();
		register("13900139000", "secret1", "secret1");
		assertTrue(toast().contains("网络失败"));
		// Started again so stopServer has a running server after the test.
		server = new ShopServer(ShopServer.PORT, false);

		Reguser cancelled = Robolectric.buildActivity(Reguser.class).setup().get();
		cancelled.findViewById(R.id.reg_memu_title).performClick();
		assertEquals("no", result(cancelled));
	}

	@Test
	public void commentsPassTheGatesAndChecksThenReachTheServer() throws Exception {
		// Opened through the home tab, so the page screen gets the intent a link tap would give
		// it.
		Sparezi page = open(INDEX + "Article/show.jsp?ID=45&p=2");
		assertEquals("动态信息", SpareziTest.title(page));
		assertEquals(android.view.View.VISIBLE, page.findViewById(R.id.zilayout2).getVisibility());
		android.view.View comment = page.findViewById(R.id.zi_space_plbtn);
		// The comment button checks, in order, that a user is logged in, that the page data has
		// loaded and that comments are allowed, and only then opens the dialog.
		comment.performClick();
		assertTrue(toast().contains("请先登录"));
		Data.setName(PHONE);
		comment.performClick();
		assertTrue(toast().contains("数据加载中"));

		android.webkit.WebView view = web(page.getWindow().getDecorView());
		client(view).onPageFinished(view, INDEX + "Article/show.jsp?ID=45&p=2");
		Sparezi.InJavaScriptLocalObjcs bridge =
				(Sparezi.InJavaScriptLocalObjcs) shadowOf(view).getJavascriptInterface("local_objcs");
		// The postmeta block gives the discussion count shown on the screen; 12 is shown as it is.
		fromPage(() -> bridge.showSource("<head><p class=\"postmeta\">8人关注过<span>12人讨论</span></p></head>"));
		android.widget.TextView count = page.findViewById(R.id.zi_space_new_message1);
		assertEquals("12", count.getText());
		// Laid out again for the new count, so it shows, and not only stored in the view.
		assertFalse(count.isLayoutRequested());
		comment.performClick();
		assertTrue(toast().contains("禁止"));
		// Without the avatar image in postmeta, commenting was refused; with it, the button opens
		// the dialog. 1200 exceeds the display limit and shows as "999+".
		fromPage(() -> bridge.showSource("<head><p class=\"postmeta\"><img class=\"avatar\"/>8人关注过<span>1200人讨论</span></p></head>"));
		assertEquals("999+", count.getText());

		comment.performClick();
		assertTrue(page.alertDialog.isShowing());
		EditText text = page.alertDialog.findViewById(R.id.pleditText1);
		android.view.View send = page.alertDialog.findViewById(R.id.plsendbtn);
		// " abc " is rejected as too short and markup as special characters; neither reaches the
		// server.
		text.setText(" abc ");
		send.performClick();
		assertTrue(toast().contains("太少"));
		text.setText("good <b>shop</b>");
		send.performClick();
		assertTrue(toast().contains("特殊字符"));
		assertTrue(server.comments.isEmpty());
		// posts is cleared so that lastPost below is the reload that follows a sent comment.
		posts.clear();
		text.setText("好店，值得一来");
		send.performClick();
		waitFor(() -> toast().contains("成功"));
		// The server keeps each comment as "phone|text" under the article ID taken from the link.
		assertEquals(Arrays.asList(PHONE + "|好店，值得一来"), server.comments.get("45"));
		assertEquals(INDEX + "Article/show.jsp?ID=45&p=2 Name=" + PHONE, lastPost());
	}
}
