/*
 * Shows one WebView inside a pull-to-refresh layout that switches between two server pages, the
 * find page while fbid is 0 and the fb page while fbid is 1, each loaded by POSTing "Name=" plus
 * the current Data name. onCreateView builds the views, calls initWebView, loads the find page and
 * stamps Data's cart time in seconds. The two title buttons swap pages and flip fbid, which
 * onRefresh and onHiddenChanged read to choose what to reload. The WebViewClient sends some links
 * to other activities, re-POSTs same-host links, serves some static files from assets and shows an
 * error background on failures.
 */
package com.ralvodex.fxpu;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.spring.swiperefreshlayout.view.ScrollSwipeRefreshLayout;

import http.HttpUtils;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.util.EncodingUtils;

import publicdata.Data;

public class TalkFragment extends Fragment implements
		SwipeRefreshLayout.OnRefreshListener {
	View Talkview;
	private WebView webViewfb;
	/**
	 * Both URLs stay empty until onCreateView joins the indexurl resource with the findurl or
	 * fburl resource.
	 */
	String findurl = "";
	String fburl = "";
	private ScrollSwipeRefreshLayout refreshLayout = null;
	/**
	 * Set by onReceivedTitle when a title looks like an error page; onPageFinished reads it,
	 * blanks the page and resets it to false.
	 */
	Boolean loadError = false;
	/**
	 * 0 while the find page is shown, 1 after the fb button switches pages; onRefresh uses it to
	 * pick the URL and onHiddenChanged only reloads at 0.
	 */
	Integer fbid = 0;
	private TextView fh_memu_title, fb_memu_title, fb_title;
	/**
	 * Seconds since the last load after which showing the fragment again reloads it: with cart
	 * time 1000, now 1601 gives 601 > 600 and reloads, while now 1600 gives exactly 600 and does
	 * not.
	 */
	long jgtime = 600;
	private CustomDialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Runs only when the fragment becomes visible on the find page; getcarttime must hold
		// whole seconds as digits, since Long.valueOf throws NumberFormatException otherwise.
		if (!hidden) {
			if (fbid == 0) {
				long ts2 = System.currentTimeMillis() / 1000;
				long webposttime = Long.valueOf(Data.getcarttime());
				// A refresh flag of "1" forces a reload regardless of elapsed time and is cleared
				// so it fires once; both branches restamp the time so the jgtime window restarts.
				if (Data.getrefreshx().equals("1")) {
					Data.setrefreshx("0");
					Data.setcarttime(String.valueOf(ts2));
					webViewfb
							.postUrl(
									findurl,
									EncodingUtils.getBytes("Name="
											+ Data.getName(), "BASE64"));
					fh_memu_title.setVisibility(View.INVISIBLE);
				} else if (ts2 - webposttime > jgtime) {
					Data.setrefreshx("0");
					Data.setcarttime(String.valueOf(ts2));
					webViewfb
							.postUrl(
									findurl,
									EncodingUtils.getBytes("Name="
											+ Data.getName(), "BASE64"));
					fh_memu_title.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Talkview = inflater.inflate(R.layout.main_talk, container, false);
		fh_memu_title = Talkview.findViewById(R.id.fh_memu_title);
		fb_memu_title = Talkview.findViewById(R.id.fb_memu_title);
		fb_title = Talkview.findViewById(R.id.fb_title);
		fb_title.setText("购物车");
		refreshLayout = Talkview
				.findViewById(R.id.fb_refresh_layout);

		// refreshLayout must already be found here, because initWebView adds the new WebView into
		// it and registers this fragment as its refresh listener.
		initWebView(Talkview.getContext().getApplicationContext());
		findurl = getString(R.string.indexurl) + getString(R.string.findurl);
		fburl = getString(R.string.indexurl) + getString(R.string.fburl);
		webViewfb.postUrl(findurl,
				EncodingUtils.getBytes("Name=" + Data.getName(), "BASE64"));
		// The time stamped here is the baseline onHiddenChanged compares against jgtime.
		Data.setcarttime(String.valueOf(System.currentTimeMillis() / 1000));
		fb_memu_title.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A Data name of "none" takes the else branch, which shows a dialog whose button
				// opens zzz instead of switching pages.
				if (!Data.getName().equals("none")) {
					// Clears the old page body first so the previous content is not left showing
					// while the POST loads.
					webViewfb.loadUrl("javascript:document.body.innerHTML=\"\"");
					webViewfb
							.postUrl(
									fburl,
									EncodingUtils.getBytes("Name="
											+ Data.getName(), "BASE64"));
					Data.setcarttime(String.valueOf(System.currentTimeMillis() / 1000));
					fb_memu_title.setVisibility(View.INVISIBLE);
					fh_memu_title.setVisibility(View.VISIBLE);
					// With fbid at 1, onRefresh reloads fburl and onHiddenChanged skips its reload
					// checks until the back button sets it to 0.
					fbid = 1;
					fb_title.setText("购买");
				} else {
					CustomDialog.Builder builder = new CustomDialog.Builder(
							Talkview.getContext());
					builder.setTitle("未登录提示")
							.setMessage("需登录账号后才能使用哟，您可先登录/注册账号再使用此功能！")
							.setPositiveButton("好的",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
											Intent intent = new Intent();
											intent.setClass(getActivity(),
													zzz.class);
											// Started through the activity, so the result for
											// request code 0x1 goes to the activity's
											// onActivityResult rather than to this fragment.
											getActivity().startActivityForResult(
													intent, 0x1);
										}
									});

					dialog = builder.create();
					dialog.show();

				}
			}
		});
		// Reverses the fb button: reloads the find page, shows the fb button again and sets fbid
		// back to 0.
		fh_memu_title.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				webViewfb.loadUrl("javascript:document.body.innerHTML=\"\"");
				webViewfb
						.postUrl(
								findurl,
								EncodingUtils.getBytes("Name="
										+ Data.getName(), "BASE64"));
				Data.setcarttime(String.valueOf(System.currentTimeMillis() / 1000));
				fb_memu_title.setVisibility(View.VISIBLE);
				fh_memu_title.setVisibility(View.INVISIBLE);
				fbid = 0;
				fb_title.setText("发现");
			}
		});

		return Talkview;
	}

	/**
	 * Registered as local_objcs in initWebView; onPageFinished calls showSource with the html
	 * element's innerHTML wrapped in head tags.
	 */
	final class InJavaScriptLocalObjcs {
		@JavascriptInterface
		public void showSource(String html) {
		}
	}

	private void initWebView(Context mContext) {
		try {
			webViewfb = new WebView(mContext);
			webViewfb.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT));
			webViewfb.getSettings().setJavaScriptEnabled(true);
			webViewfb.addJavascriptInterface(new InJavaScriptLocalObjcs(),
					"local_objcs");
			webViewfb.getSettings().setDomStorageEnabled(true);
			webViewfb.getSettings().setSaveFormData(true);

			webViewfb.getSettings().setJavaScriptCanOpenWindowsAutomatically(
					true);
			webViewfb.getSettings().setAllowFileAccess(true);
			// LOAD_CACHE_ELSE_NETWORK serves a cached copy even when it has expired and goes to
			// the network only when nothing is cached.
			webViewfb.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
			webViewfb.getSettings().setDomStorageEnabled(true);
			webViewfb.getSettings().setAppCacheEnabled(true);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				webViewfb.getSettings().setMediaPlaybackRequiresUserGesture(
						false);
			}
			// setLayerType exists only from API 11.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
				webViewfb.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				webViewfb.getSettings().setMediaPlaybackRequiresUserGesture(
						false);
			}

			webViewfb.setBackgroundColor(android.R.color.transparent);
			webViewfb.setBackgroundResource(R.drawable.bgpic);
			webViewfb.setHorizontalScrollBarEnabled(false);// 屏蔽水平方向滚动条
			webViewfb.setVerticalScrollBarEnabled(false);// 屏蔽纵向滚动条
			
			webViewfb.setWebViewClient(new webViewClient());

			// The JavaScript dialog callbacks all confirm at once without showing any UI, so page
			// confirm calls succeed and pages unload without asking.
			webViewfb.setWebChromeClient(new WebChromeClient() {
				public boolean onJsConfirm(WebView view, String url,
						String message, JsResult result) {
					result.confirm();
					return true;
				}

				@Override
				public boolean onJsAlert(WebView view, String url,
						String message, JsResult result) {
					result.confirm();
					return true;
				}

				@Override
				public boolean onJsPrompt(WebView view, String url,
						String message, String defaultValue, JsPromptResult result) {
					result.confirm();
					return true;
				}

				@Override
				public boolean onJsBeforeUnload(WebView view, String url,
						String message, JsResult result) {
					result.confirm();
					return true;
				}

				@Override
				public void onProgressChanged(WebView view, int progress) {
					// A full load ends the spinner that a pull-down started in onRefresh.
					if (progress == 100) {
						refreshLayout.setRefreshing(false);
					}
				}

				@Override
				public void onReceivedTitle(WebView view, String title) {
					super.onReceivedTitle(view, title);
					// Titles containing "error", "500 - " or the server-error phrase stop the load
					// and show the error image; loadError makes onPageFinished for this load blank
					// it too.
					if (title.toLowerCase().contains("error")
							|| title.toLowerCase().contains("500 - ")
							|| title.toLowerCase().contains("内部服务器错误")) {
						view.stopLoading();
						webViewfb.setBackgroundResource(R.drawable.error);
						view.loadUrl("about:blank");
						loadError = true;
					}
					
					if (title.indexOf("找不到") > -1) {
					}
					else if (title.indexOf("-") > -1) {
					}
				}

			});

			refreshLayout.addView(webViewfb);
			refreshLayout.setViewGroup(webViewfb);
			refreshLayout.setOnRefreshListener(this);

			refreshLayout.setColorScheme(R.color.red, R.color.gray,
					R.color.blue, R.color.white);
		} catch (Exception e) {

		}

	}

	/**
	 * Re-reads the URL resources, re-POSTs the current page and restamps the cart time, which also
	 * restarts onHiddenChanged's jgtime window.
	 */
	@Override
	public void onRefresh() {
		// Any fbid other than 0 or 1 reloads nothing but still restamps carttime.
		if (fbid == 0) {
			findurl = getString(R.string.indexurl) + getString(R.string.findurl);
			webViewfb.postUrl(findurl, EncodingUtils.getBytes("Name=" + Data.getName(), "BASE64"));
		}else if (fbid == 1) {
			fburl = getString(R.string.indexurl) + getString(R.string.fburl);
			webViewfb.postUrl(fburl, EncodingUtils.getBytes("Name=" + Data.getName(), "BASE64"));
		}
		Data.setcarttime(String.valueOf(System.currentTimeMillis() / 1000));
	}

	class webViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if ((url.indexOf("show.jsp") > 0)
					|| (url.indexOf("Article") > 0)
					|| (url.indexOf("zx.jsp") > 0)
					|| (url.indexOf("home.jsp") > 0)
					|| (url.indexOf(".html") > 0)
					|| (url.indexOf("buy_order.jsp") > 0)) {
				Data.setA(url);
				Intent intent = new Intent();
				intent.setClass(getActivity(), Sparezi.class);
				getActivity().startActivityForResult(intent, 0x1);
				return true;
			}
			else if (url.indexOf("login.jsp") > 0) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), zzz.class);
				getActivity().startActivityForResult(intent, 0x1);
				return true;
			}//此处用于用户未登录访问登录页面强制跳转到登录界面
			else if (!isIndexHost(url)) {
				return false;
			}
			else {
				if (url.indexOf("news.jsp") > 0) {
					view.loadUrl("javascript:document.body.innerHTML=\"\"");
				}//此处用于新闻网址强制刷新页面
				view.postUrl(url,
						EncodingUtils.getBytes("Name=" + Data.getName(),
								"BASE64"));
				return true;
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// After an error title the about:blank load finishes again with loadError now false,
			// so that second pass injects the showSource script into the blank page.
			if (loadError == false) {
				view.loadUrl("javascript:window.local_objcs.showSource('<head>'+"
						+ "document.getElementsByTagName('html')[0].innerHTML+'</head>');");
			} else {
				webViewfb.stopLoading();
				webViewfb.setBackgroundResource(R.drawable.error);
				view.loadUrl("about:blank");
				loadError = false;
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// Unlike onReceivedTitle this leaves loadError unchanged, so the following
			// onPageFinished takes its normal branch.
			view.stopLoading();
			webViewfb.setBackgroundResource(R.drawable.error);
			view.loadUrl("about:blank");
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// Cancelling refuses the load, so pages with certificate errors are not shown.
			handler.cancel();
		}

		/**
		 * The WebView calls this overload from API 21 and the String overload below on older
		 * versions; both use the same suffix table. Suffixes are matched on the full URL, so
		 * "a.png?v=2" is not served from assets; a null return lets the WebView fetch normally.
		 */
		public WebResourceResponse shouldInterceptRequest(WebView view,
				WebResourceRequest request) {

			String url = request.getUrl().toString();
			if (url.endsWith(".png"))
				return getWebResourceResponse(url,
						"image/png", ".png");
			if (url.endsWith(".gif"))
				return getWebResourceResponse(url,
						"image/gif", ".gif");
			if (url.endsWith(".jpg"))
				return getWebResourceResponse(url,
						"image/jpeg", ".jpg");
			if (url.endsWith(".jpeg"))
				return getWebResourceResponse(url,
						"image/jpeg", ".jpeg");

			if (url.endsWith(".js"))
				return getWebResourceResponse(url,
						"text/javascript", ".js");
			if (url.endsWith(".css"))
				return getWebResourceResponse(url,
						"text/css", ".css");
			if (url.endsWith(".html"))
				return getWebResourceResponse(url,
						"text/html", ".html");
			return null;
		}

		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			if (url.endsWith(".png"))
				return getWebResourceResponse(url, "image/png", ".png");
			if (url.endsWith(".gif"))
				return getWebResourceResponse(url, "image/gif", ".gif");
			if (url.endsWith(".jpg"))
				return getWebResourceResponse(url, "image/jpeg", ".jpg");
			if (url.endsWith(".jpeg"))
				return getWebResourceResponse(url, "image/jpeg", ".jpeg");

			if (url.endsWith(".js"))
				return getWebResourceResponse(url, "text/javascript", ".js");
			if (url.endsWith(".css"))
				return getWebResourceResponse(url, "text/css", ".css");
			if (url.endsWith(".html"))
				return getWebResourceResponse(url, "text/html", ".html");
			return null;

		}
	}

	/**
	 * Compares hosts case-insensitively; a missing host in the indexurl resource makes every URL
	 * count as another host.
	 */
	private boolean isIndexHost(String url) {
		String host = Uri.parse(getString(R.string.indexurl)).getHost();
		return host != null && host.equalsIgnoreCase(Uri.parse(url).getHost());
	}

	/**
	 * get web resource response
	 */
	private WebResourceResponse getWebResourceResponse(String url,
			String mimeType, String suffix) {
		// The scheme is removed and HttpUtils.getstr is called with "[x]" markers added at the
		// string's ends, trimming the text to the asset path that is then opened.
		String file = url.replace("http://", "").replace("https://", "");
		if (file.indexOf("/wap") > 0) {
			file = HttpUtils.getstr(file + "[x]", "/wap", "[x]");
		}

		if (file.indexOf("?") > 0) {
			file = HttpUtils.getstr("[x]" + file, "[x]", "?");
		}

		file = HttpUtils.getstr(file + "[x]", "/", "[x]");
		InputStream is = null;
		try {
			is = Talkview.getContext().getAssets().open(file);
			if (is != null) {
				return new WebResourceResponse(mimeType, "UTF-8", is);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

}
