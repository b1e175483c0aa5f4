/*
 * Robolectric tests of the Sparezi activity: each test opens a page with open(), stands in for a
 * link tap by asking the WebView's client to override the URL, and then checks what was posted,
 * the title bar, which buttons show, the result the page finishes with or the intent it starts.
 * The WeChat tests replace the static MainActivity.api with a recording proxy, so the requests the
 * page sends can be inspected while still reaching the SDK.
 */
package com.ralvodex.fxpu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import publicdata.Data;

/** A sub-page, saving a picture, uploads, WeChat pay and share. */
public class SpareziTest extends AppTestBase {
	/**
	 * Text that every recorded post carries after its URL, leading space included, so an expected
	 * post is written as url + BODY.
	 */
	static final String BODY = " Name=none&version=1.0";

	static String title(Sparezi page) {
		return ((TextView) page.findViewById(R.id.spacezi_title)).getText().toString();
	}

	/**
	 * A true answer from shouldOverrideUrlLoading means the page handled the URL itself instead of
	 * letting the WebView load it, so each tap is also checked to be intercepted.
	 */
	static void tap(Sparezi page, String url) {
		WebView view = web(page.getWindow().getDecorView());
		assertTrue(client(view).shouldOverrideUrlLoading(view, url));
	}

	/**
	 * Reads the "statestr" extra that the page set as its result before finishing; the finishing
	 * check comes first so a page that stayed open fails here.
	 */
	static String result(Sparezi page) {
		assertTrue(page.isFinishing());
		return shadowOf(page).getResultIntent().getStringExtra("statestr");
	}

	@Test
	public void opensThePagePostedAndKeepsItsOwnBackStack() {
		Sparezi page = open(INDEX + "shop.jsp?id=1");
		assertEquals(INDEX + "shop.jsp?id=1" + BODY, lastPost());
		assertEquals("附小铺", title(page));
		View close = page.findViewById(R.id.index_memu_title);
		// On the first page of the stack the close button is hidden; it shows only once there is
		// somewhere to go back to.
		assertEquals(View.GONE, close.getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.zilayout2).getVisibility());

		// orderlist.jsp is tapped twice and getopenid.jsp once, yet the first back from dizhi.jsp
		// lands on orderlist.jsp and the next one on shop.jsp: a repeated URL is stacked once and
		// getopenid.jsp is not stacked at all.
		tap(page, INDEX + "orderlist.jsp");
		tap(page, INDEX + "orderlist.jsp");
		tap(page, INDEX + "getopenid.jsp");
		tap(page, INDEX + "dizhi.jsp");
		assertEquals(INDEX + "dizhi.jsp" + BODY, lastPost());
		assertEquals("地址管理", title(page));
		assertEquals(View.VISIBLE, close.getVisibility());
		View back = page.findViewById(R.id.space_memu_title);
		back.performClick();
		assertEquals(INDEX + "orderlist.jsp" + BODY, lastPost());
		assertEquals("订单管理", title(page));
		back.performClick();
		assertEquals(INDEX + "shop.jsp?id=1" + BODY, lastPost());
		assertEquals(View.GONE, close.getVisibility());
		back.performClick();
		assertTrue(page.isFinishing());

		page = open(INDEX + "shop.jsp?id=1");
		// Sixty distinct pages are stacked; one back still shows the one before the last (id=58),
		// and the close button then finishes the page at once, however deep the stack is.
		for (int i = 0; i < 60; i++) {
			tap(page, INDEX + "buy.jsp?id=" + i);
		}
		page.findViewById(R.id.space_memu_title).performClick();
		assertEquals(INDEX + "buy.jsp?id=58" + BODY, lastPost());
		page.findViewById(R.id.index_memu_title).performClick();
		assertTrue(page.isFinishing());
	}

	@Test
	public void statusLinksCloseWithTheirResult() {
		// Each link gets a fresh page from tapped(), so every result is read from its own finished
		// activity.
		assertEquals("no", result(tapped(INDEX + "indexpage.jsp")));
		assertEquals("loginok", result(tapped(INDEX + "home.jsp")));
		assertEquals("mycart", result(tapped(INDEX + "mycart.jsp")));
		// After these taps Data.getrefreshx() reads "1".
		assertEquals("1", Data.getrefreshx());
		Sparezi page = tapped("tel:10086");
		Intent call = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, call.getAction());
		assertEquals("tel:10086", call.getDataString());
		// A tel: link is handed on as an ACTION_VIEW intent with the same URI, and the page stays
		// open.
		assertFalse(page.isFinishing());
	}

	private static Sparezi tapped(String url) {
		Sparezi page = open(INDEX + "shop.jsp");
		tap(page, url);
		return page;
	}

	@Test
	public void pullReloadsExceptFormPages() {
		Sparezi page = open(INDEX + "shop.jsp");
		posts.clear();
		// Both the instance onRefresh and the static onRefreshxx repost the current URL, hence two
		// posts.
		page.onRefresh();
		Sparezi.onRefreshxx();
		assertEquals(2, posts.size());
		assertEquals(INDEX + "shop.jsp" + BODY, lastPost());
		tap(page, INDEX + "puset.jsp");
		posts.clear();
		// After moving to the form page puset.jsp, a pull posts nothing, so text typed into the
		// form is kept.
		page.onRefresh();
		assertTrue(posts.isEmpty());

		WebView view = web(page.getWindow().getDecorView());
		errorTitleBlanksThePageOnce(view, "Server Error");
		// The alert is answered by confirming the result it was handed once, which answers records
		// as [true].
		shadowOf(view).getWebChromeClient().onJsAlert(view, INDEX, "hi", dialogResult());
		assertEquals(Arrays.asList(true), answers);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void savesAScreenshotOnlyWithStoragePermission() {
		Sparezi page = open(INDEX + "qrcode.jsp");
		File dir = new File(Environment.getExternalStorageDirectory(), "image");
		tap(page, INDEX + "saveimage.png");
		// Without WRITE_EXTERNAL_STORAGE the tap only shows a toast mentioning the permission, and
		// the image folder is never created.
		assertTrue(toast().contains("权限"));
		assertFalse(dir.exists());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		tap(page, INDEX + "saveimage.png");
		idle();
		assertEquals(1, dir.list().length);
		assertEquals("已保存到相册", toast());
	}

	@Test
	public void uploadChooserHandsItsResultToThePage() {
		Sparezi page = open(INDEX + "productset.jsp");
		WebView view = web(page.getWindow().getDecorView());
		List<Uri[]> got = new ArrayList<>();
		ValueCallback<Uri[]> callback = got::add;
		Uri a = Uri.parse("content://images/1"), b = Uri.parse("content://images/2");

		// Returning true tells the WebView that the page owns the callback and will answer it
		// later through onActivityResult with request code 101.
		assertTrue(shadowOf(view).getWebChromeClient().onShowFileChooser(view, callback, null));
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(page).getNextStartedActivity().getAction());
		page.onActivityResult(101, Activity.RESULT_OK, new Intent().setData(a));
		shadowOf(view).getWebChromeClient().onShowFileChooser(view, callback, null);
		Intent several = new Intent();
		several.setClipData(new ClipData("images", new String[] {"image/*"}, new ClipData.Item(a)));
		several.getClipData().addItem(new ClipData.Item(b));
		// When the result carries ClipData, every item is passed on in order, giving [a, b].
		page.onActivityResult(101, Activity.RESULT_OK, several);
		shadowOf(view).getWebChromeClient().onShowFileChooser(view, callback, null);
		// A cancelled chooser answers its callback with null rather than leaving it unanswered.
		page.onActivityResult(101, Activity.RESULT_CANCELED, null);
		// This result arrives after the callback was already answered, and got keeps three
		// entries, so each chooser's callback is used at most once.
		page.onActivityResult(101, Activity.RESULT_OK, new Intent().setData(b));

		assertEquals(3, got.size());
		assertArrayEquals(new Uri[] {a}, got.get(0));
		assertArrayEquals(new Uri[] {a, b}, got.get(1));
		assertNull(got.get(2));
	}

	/** Records what reaches the WeChat SDK, then hands it on to the SDK. */
	private static List<BaseReq> recordWeChat() {
		List<BaseReq> sent = new ArrayList<>();
		IWXAPI sdk = MainActivity.api;
		MainActivity.api = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(),
				new Class<?>[] {IWXAPI.class}, (proxy, method, args) -> {
					// The request is recorded before forwarding, so it is in the list even if the
					// SDK call fails.
					if (method.getName().equals("sendReq")) {
						sent.add((BaseReq) args[0]);
					}
					// Every method, sendReq included, still goes to the previous api, so the SDK's
					// own behaviour is unchanged.
					return method.invoke(sdk, args);
				});
		return sent;
	}

	@Test
	public void payLinkSendsAPayRequestBuiltFromTheLink() {
		Sparezi page = open(INDEX + "buy_order.jsp?id=9");
		List<BaseReq> sent = recordWeChat();
		// Each query field of the wxpay: link fills one PayReq field: appid to appId, partnerid to
		// partnerId, prepayid to prepayId, noncestr to nonceStr, timestamp to timeStamp, package
		// to packageValue and sign to sign; package=Sign=WXPay shows that a value containing "="
		// is kept whole.
		tap(page, INDEX + "wxpay:appid=wx1&partnerid=p2&prepayid=pp3&noncestr=n4&timestamp=5&package=Sign=WXPay&sign=s6");
		PayReq req = (PayReq) sent.get(0);
		assertEquals("wx1|p2|pp3|n4|5|Sign=WXPay|s6", req.appId + "|" + req.partnerId + "|" + req.prepayId
				+ "|" + req.nonceStr + "|" + req.timeStamp + "|" + req.packageValue + "|" + req.sign);
	}

	@Test
	public void shareLinksSendThePageToAChatOrToMoments() {
		Sparezi page = open(INDEX + "shop.jsp?id=2");
		WebView view = web(page.getWindow().getDecorView());
		// The title the chrome client reports becomes the share message's title.
		shadowOf(view).getWebChromeClient().onReceivedTitle(view, "好店");
		List<BaseReq> sent = recordWeChat();
		tap(page, INDEX + "x:share");
		tap(page, INDEX + "x:sharequan");
		SendMessageToWX.Req chat = (SendMessageToWX.Req) sent.get(0);
		SendMessageToWX.Req moments = (SendMessageToWX.Req) sent.get(1);
		// x:share sends to a chat and x:sharequan to Moments; both share the page's own URL, not
		// the x: link that was tapped.
		assertEquals(SendMessageToWX.Req.WXSceneSession, chat.scene);
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, moments.scene);
		assertEquals("好店", moments.message.title);
		assertEquals(INDEX + "shop.jsp?id=2",
				((com.tencent.mm.opensdk.modelmsg.WXWebpageObject) moments.message.mediaObject).webpageUrl);
	}
}
