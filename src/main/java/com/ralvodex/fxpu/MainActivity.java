/*
 * Hosts the two tabs in one container and routes the results of the screens it starts. Both
 * fragments are added in one transaction with the second hidden, and tab taps only toggle
 * visibility, so neither is recreated. The tab taps and the result handler share the current
 * field. The static pay and share calls use the static api, which onCreate must set first. Results
 * from the login or cart screens raise reload flags in Data, which a tab acts on when it is shown.
 */
package com.ralvodex.fxpu;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import http.HttpUtils;
import publicdata.Data;

/**
 * The launcher: a tab bar over the home tab (SpareFragment) and the find/cart tab (TalkFragment),
 * both added once and switched by hide and show. Screens opened for result report back here in
 * "statestr".
 */
public class MainActivity extends FragmentActivity {
	/**
	 * Static so the static pay and share calls can reach it; onCreate creates it and registers the
	 * app id.
	 */
	static IWXAPI api;
	SpareFragment spareFragment;
	TalkFragment talkFragment;
	Fragment current;
	private TextView tab_home, tab_talk;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		api = WXAPIFactory.createWXAPI(this, getString(R.string.wxappid), true);
		api.registerApp(getString(R.string.wxappid));
		tab_home = findViewById(R.id.tab_home);
		tab_talk = findViewById(R.id.tab_talk);
		spareFragment = new SpareFragment();
		talkFragment = new TalkFragment();
		current = spareFragment;
		// Both tabs are attached only here; from this point current must always name the tab left
		// visible.
		getSupportFragmentManager().beginTransaction()
				.add(R.id.main_content, spareFragment)
				.add(R.id.main_content, talkFragment).hide(talkFragment).commit();
		tab_home.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showTab(spareFragment);
			}
		});
		tab_talk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showTab(talkFragment);
			}
		});
	}

	/**
	 * The commit is asynchronous, so the switch appears only after the main looper runs, while
	 * current changes at once. The colours are set even when tab is already current, so a repeated
	 * tap still leaves the right label red.
	 */
	void showTab(Fragment tab) {
		if (tab != current) {
			getSupportFragmentManager().beginTransaction().hide(current).show(tab).commit();
			current = tab;
		}
		tab_home.setTextColor(getResources().getColor(tab == spareFragment ? R.color.red : R.color.gray));
		tab_talk.setTextColor(getResources().getColor(tab == talkFragment ? R.color.red : R.color.gray));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A missing intent gives null, which matches no case, so the result is ignored; a
		// cancelled login's "no" is ignored the same way.
		String statestr = data == null ? null : data.getStringExtra("statestr");
		// When the cart tab is hidden, showing it is enough, because the hide and show transaction
		// makes the fragment manager call onHiddenChanged itself.
		if ("mycart".equals(statestr) && current != talkFragment) {
			showTab(talkFragment);
		} else if ("mycart".equals(statestr) || "loginok".equals(statestr)) {
			// Reached when the cart tab is already on screen or a login finished. A login raises
			// both flags: the visible tab reloads now and the hidden one when it is next shown.
			if ("loginok".equals(statestr)) {
				Data.setrefresh("1");
				Data.setrefreshx("1");
			}
			// The reload flags are acted on as a tab is shown: the one on screen acts on them now.
			current.onHiddenChanged(false);
		}
	}

	/** A "wxpay:" link carries the order's fields as name=value pairs joined by "&". */
	public static void pay(String url) {
		// Wrapping the text after "wxpay:" in "&" lets the first and last pairs match the same
		// "&name=" … "&" pattern. For example, "wxpay:appid=a&sign=b" gives "&appid=a&sign=b&", so
		// appId is "a" and sign is "b"; a missing field becomes "".
		String fields = "&" + url.substring(url.indexOf("wxpay:") + 6) + "&";
		PayReq req = new PayReq();
		req.appId = HttpUtils.getstr(fields, "&appid=", "&");
		req.partnerId = HttpUtils.getstr(fields, "&partnerid=", "&");
		req.prepayId = HttpUtils.getstr(fields, "&prepayid=", "&");
		req.nonceStr = HttpUtils.getstr(fields, "&noncestr=", "&");
		req.timeStamp = HttpUtils.getstr(fields, "&timestamp=", "&");
		req.packageValue = HttpUtils.getstr(fields, "&package=", "&");
		req.sign = HttpUtils.getstr(fields, "&sign=", "&");
		api.sendReq(req);
	}

	public static void share(boolean toMoments, String url, String title, String desc) {
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = url;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = title;
		msg.description = desc;
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The millisecond clock keeps each request's transaction distinct.
		req.transaction = "webpage" + System.currentTimeMillis();
		req.message = msg;
		// toMoments picks the timeline scene; otherwise the link is sent to a chat.
		req.scene = toMoments ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		api.sendReq(req);
	}
}
