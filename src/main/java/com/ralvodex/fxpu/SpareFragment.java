/*
 * Shows the app's index page in a WebView built in code and placed inside a
 * ScrollSwipeRefreshLayout, loading it by POSTing a "Name=" body taken from Data. The page reloads
 * on pull-to-refresh, on a tap of the menu title, or when the fragment is shown again after Data's
 * refresh flag is "1" or more than jgtime seconds have passed since the load time stored in Data.
 * The nested webViewClient serves image, script, style and HTML requests from the app's assets,
 * sends certain links to other activities and loads the rest in place. The chrome client and the
 * view client share loadError so a page with an error title is replaced by a blank page.
 */
package com.ralvodex.fxpu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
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

public class SpareFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener{
	private WebView webView1;
	private TextView space_memu_title,space_title;
	/**
	 * Set in onCreateView and onRefresh; every reload and isIndexHost read it.
	 */
	String indexurl="";
	/**
	 * Kept so getWebResourceResponse can reach the assets through the inflated view's context.
	 */
	View Spareview;
	private ScrollSwipeRefreshLayout refreshLayout = null;
	/**
	 * Set true only by an error title. The next finished page is replaced with about:blank and the
	 * flag is cleared, so that blank page and later loads finish as usual.
	 */
	Boolean loadError=false;
	/**
	 * Seconds, compared against seconds from currentTimeMillis()/1000, so 600 is ten minutes.
	 */
	long jgtime=600;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
			// Example with a stored time of 1000: now 1700 gives 700 > 600 and reloads; now 1500
			// gives 500 and reloads only if the refresh flag is "1". The stored time must be a
			// number, as Long.valueOf throws otherwise; onCreateView stores the first one.
			long sjztime=System.currentTimeMillis()/1000;
			long webtime=Long.valueOf(Data.getwebtime());
			if(Data.getrefresh().equals("1")||sjztime-webtime>jgtime){
			// The flag is cleared and the time stamped before posting, so showing the fragment
			// again at once does not trigger a second reload.
			Data.setrefresh("0");
			Data.setwebtime(String.valueOf(sjztime));
				webView1.postUrl(indexurl,
						EncodingUtils.getBytes("Name=" + Data.getName(), "BASE64"));
				// Hides the title button that shouldOverrideUrlLoading shows on a news.jsp link.
				space_memu_title.setVisibility(View.INVISIBLE);
			}
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
         Spareview = inflater.inflate(R.layout.main_space,container,false);
         space_memu_title=Spareview.findViewById(R.id.space_memu_title);
         space_title=Spareview.findViewById(R.id.space_title);
         refreshLayout = Spareview.findViewById(R.id.refresh_layout);
		// initWebView must run first, as it creates webView1 and attaches it to refreshLayout;
		// indexurl is then set before the first post uses it.
		initWebView(Spareview.getContext().getApplicationContext());
		indexurl=getString(R.string.indexurl)+getString(R.string.firsturl);
		webView1.postUrl(indexurl,
				EncodingUtils.getBytes("Name=" + Data.getName(), "BASE64"));
		Data.setwebtime(String.valueOf(System.currentTimeMillis()/1000));
		space_memu_title.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Empties the current body so the old page is not seen while the index reloads.
				webView1.loadUrl("javascript:document.body.innerHTML=\"\"");
				webView1.postUrl(indexurl,
						EncodingUtils.getBytes("Name=" + Data.getName(), "BASE64"));
				Data.setwebtime(String.valueOf(System.currentTimeMillis()/1000));
				space_memu_title.setVisibility(View.INVISIBLE);
			}
		});
		space_title.setText(getString(R.string.app_name));
		return Spareview;
    }
	/**
	 * Builds the WebView on the application context passed from onCreateView. Any exception during
	 * setup is caught and dropped without a message, so a failure part-way leaves the WebView
	 * partly configured or not attached to refreshLayout.
	 */
	@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
	private void initWebView(Context context){
		try {
			webView1 = new WebView(context);
			webView1.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT));
			webView1.getSettings().setJavaScriptEnabled(true);
			// The page reaches this object as window.local_objcs; onPageFinished calls its
			// showSource.
			webView1.addJavascriptInterface(new InJavaScriptLocalObjcs(), "local_objcs");
			webView1.getSettings().setDomStorageEnabled(true);
			webView1.getSettings().setSaveFormData(true);
			webView1.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			webView1.getSettings().setAllowFileAccess(true);
			// Cached copies are used whenever present, even if expired, and the network only on a
			// cache miss.
			webView1.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
			webView1.getSettings().setDomStorageEnabled(true);
			webView1.getSettings().setAppCacheEnabled(true);
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) { 
				webView1.getSettings().setMediaPlaybackRequiresUserGesture(false);
				}
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
				// Software rendering on every API level above 10.
				webView1.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) { 
				webView1.getSettings().setMediaPlaybackRequiresUserGesture(false);
				}
				webView1.setBackgroundColor(android.R.color.transparent);
				webView1.setBackgroundResource(R.drawable.bgpic);
				webView1.setHorizontalScrollBarEnabled(false);
				webView1.setVerticalScrollBarEnabled(false);
				webView1.setWebViewClient(new webViewClient());
				webView1.setWebChromeClient(new WebChromeClient(){
						@Override
						public void onShowCustomView(View view, CustomViewCallback callback) {
							super.onShowCustomView(view, callback);
						}

						@Override
						public void onCloseWindow(WebView window)
						{
							super.onCloseWindow(window);
						}
						
						@Override
						public boolean onCreateWindow(WebView view, boolean isDialog,
								boolean isUserGesture, Message resultMsg)
						{
							return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
						}
						
						// The four page-dialog handlers confirm at once and return true, so no
						// dialog appears and the page sees alert, confirm, prompt and beforeunload
						// as accepted.
						@Override
						public boolean onJsAlert(WebView view, String url, String message,
								final  android.webkit.JsResult result)
						{
							// 返回 true ， 将alert的消息在自己的应用内部处理， 即屏蔽了alert方法
							result.confirm();
							return true;
							
						}
						
					    @Override
						public boolean onJsConfirm(WebView view, String url, String message,
								final android.webkit.JsResult result)
						{
							result.confirm();
							return true;
						}
					    
						@Override
						public boolean onJsPrompt(WebView view, String url, String message,
								String defaultValue, JsPromptResult result)
						{
							result.confirm();
							return true;
						}
						
						@Override
						public boolean onJsBeforeUnload(WebView view, String url,
								 String message, final android.webkit.JsResult result)
						{
							result.confirm();
							return true;
						}
						
						@Override
						public void onProgressChanged(WebView view, int newProgress)
						{
							// Ends the pull-to-refresh spinner when any load reaches 100%,
							// whatever started it.
							if(newProgress==100){
								refreshLayout.setRefreshing(false);
							}
						}
						
						@Override
						public void onReceivedTitle(WebView view, String title)
						{
							super.onReceivedTitle(view, title);
							// The title is lower-cased first, so "Runtime Error" matches. The page
							// is stopped, the error background shown and about:blank loaded, and
							// loadError makes the next onPageFinished repeat that.
							if (title.toLowerCase().contains("error")
									|| title.toLowerCase().contains("500 - ")
									|| title.toLowerCase().contains("内部服务器错误"))
							{
								view.stopLoading();
								webView1.setBackgroundResource(R.drawable.error);
								view.loadUrl("about:blank");
								loadError=true;
							}
							if ((title.indexOf("找不到")) > -1)
							{
							
							}
							if ((title.indexOf("-")) > -1)
							{
								
							}
						}
				});
				// setViewGroup registers the WebView with the refresh layout, and this fragment is
				// the refresh listener, so a pull calls onRefresh.
				refreshLayout.addView(webView1);
				refreshLayout.setViewGroup(webView1);
				refreshLayout.setOnRefreshListener(this);
				refreshLayout.setColorScheme(R.color.red, R.color.gray, R.color.blue,R.color.white);
		} catch (Exception e) {}
	}
	final class InJavaScriptLocalObjcs{
		@JavascriptInterface
		public void showSource(String html){}
	}

	/**
	 * Compares only hosts, ignoring case, against indexurl's host; a URL with no host, such as a
	 * javascript: URL, gives false.
	 */
	private boolean isIndexHost(String url) {
		String host = Uri.parse(url).getHost();
		String indexHost = Uri.parse(indexurl).getHost();
		return host != null && indexHost != null && host.equalsIgnoreCase(indexHost);
	}

	
	@Override
	public void onRefresh()
	{
		// Swaps back from the error background a failed load may have set; the spinner is ended by
		// onProgressChanged.
		webView1.setBackgroundResource(R.drawable.bgpic);
		indexurl=getString(R.string.indexurl)+getString(R.string.firsturl);
		webView1.postUrl(indexurl,
				EncodingUtils.getBytes("Name=" + Data.getName(), "BASE64"));
		Data.setwebtime(String.valueOf(System.currentTimeMillis()/1000));
	}

	/**
	 * WebView加载本地资源
	 * @param url
	 * @return
	 */
	private WebResourceResponse getWebResourceResponse(String url,String mimeType,String suffix) {
		//去掉协议头
		String str=url.replace("http://", "").replace("https://","");
		// Each step passes HttpUtils.getstr a start text and the "[x]" marker appended here as its
		// end; whatever text is left after the last step is opened as an asset path.
		if(str.indexOf("/wap")>0){
		str=HttpUtils.getstr(str+"[x]", "/wap", "[x]");
		}
		//去除URL中的参数
		if((str.indexOf("?"))>0){
			str="[x]"+str;
			str=HttpUtils.getstr(str, "[x]", "?");
		}
		str=str+"[x]";
		str=HttpUtils.getstr(str, "/", "[x]");
		// Stays null when the asset cannot be opened, and a null return lets the WebView fetch the
		// resource from the network.
		WebResourceResponse response = null;
		try {
			InputStream localCopy= Spareview.getContext().getAssets().open(str);
			if (localCopy != null) {
				response = new WebResourceResponse(mimeType, "UTF-8", localCopy);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return response;
	}
	
	/**
	 * The view client handles four jobs: asset lookup, link routing, SSL and load errors, and the
	 * loadError follow-up on page finish.
	 */
	class webViewClient extends WebViewClient{

		/**
		 * The extension picks the MIME type; a URL ending in none of these returns null and loads
		 * from the network, and so does one with a query after the extension, as in "a.png?v=2".
		 */
		@SuppressWarnings("deprecation")
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			//按扩展名从本地资源加载
	        if(url.endsWith(".png")){
	            return getWebResourceResponse(url,"image/png",".png");
	        }else if(url.endsWith(".gif")) {
	            return getWebResourceResponse(url,"image/gif",".gif");
	        }else if(url.endsWith(".jpg")) {
	            return getWebResourceResponse(url,"image/jpeg",".jpg");
	        }else if(url.endsWith(".jpeg")) {
	            return getWebResourceResponse(url,"image/jpeg",".jpeg");
	        }else if(url.endsWith(".js")) {
	            return getWebResourceResponse(url,"text/javascript",".js");
	        }else if(url.endsWith(".css")) {
	            return getWebResourceResponse(url,"text/css",".css");
	        }else if(url.endsWith(".html")) {
	            return getWebResourceResponse(url,"text/html",".html");
	        }
	        return null;
		}
	    
        /**
         * Same extension table for the request-based callback that newer platforms call; both
         * overloads have to change together when a type is added.
         */
        @SuppressLint("NewApi")
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view,  WebResourceRequest request) {
			//获取当前URL。
	        if(request.getUrl().toString().endsWith(".png")){
	            return getWebResourceResponse(request.getUrl().toString(),"image/png",".png");
	        }else if(request.getUrl().toString().endsWith(".gif")) {
	            return getWebResourceResponse(request.getUrl().toString(),"image/gif",".gif");
	        }else if(request.getUrl().toString().endsWith(".jpg")) {
	            return getWebResourceResponse(request.getUrl().toString(),"image/jpeg",".jpg");
	        }else if(request.getUrl().toString().endsWith(".jpeg")) {
	            return getWebResourceResponse(request.getUrl().toString(),"image/jpeg",".jpeg");
	        }else if(request.getUrl().toString().endsWith(".js")) {
	            return getWebResourceResponse(request.getUrl().toString(),"text/javascript",".js");
	        }else if(request.getUrl().toString().endsWith(".css")) {
	            return getWebResourceResponse(request.getUrl().toString(),"text/css",".css");
	        }else if(request.getUrl().toString().endsWith(".html")) {
	            return getWebResourceResponse(request.getUrl().toString(),"text/html",".html");
	        }
	        return null;
		}
	    
	    /**
	     * Always returns true, so the WebView never navigates on its own. Content links (show.jsp,
	     * Article, zx.jsp, home.jsp, homex.jsp, .html, shop) are stored in Data and opened in
	     * Sparezi, login.jsp opens zzz, and the rest load here. Checks run in that order, so a URL
	     * holding both "shop" and "login.jsp" goes to Sparezi.
	     */
	    @SuppressWarnings("deprecation")
		@Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        //判断是否含有某些字符串如果有就做处理
	        if (url.indexOf("show.jsp")>0 || url.indexOf("Article")>0 || url.indexOf("zx.jsp")>0 || url.indexOf("home.jsp")>0 || url.indexOf("homex.jsp")>0 || url.indexOf(".html")>0  || url.indexOf("shop")>0){
	        	Data.setA(url);
				Intent intent=new Intent();
				intent.setClass(getActivity(), Sparezi.class);
				// Both launches use request code 1 on the host activity, so its onActivityResult,
				// not this fragment's, receives the result.
				getActivity().startActivityForResult(intent, 1);
	        }else{
	        	if (url.indexOf("login.jsp")>0){
					Intent intent=new Intent();
					intent.setClass(getActivity(), zzz.class);
					getActivity().startActivityForResult(intent, 1);
	        	}else{
	        		if (url.indexOf("news.jsp")>0){
	    				space_memu_title.setVisibility(View.VISIBLE);
	    				// A news.jsp link blanks the page and shows the title button, then still
	    				// loads through the branch below.
	    				view.loadUrl("javascript:document.body.innerHTML=\"\"");
	        		}
	        		// Same-host links are posted with the Name body like the index page; other
	        		// hosts get a plain load.
	        		if (isIndexHost(url)) {
						view.postUrl(url,
								EncodingUtils.getBytes("Name=" + Data.getName(), "BASE64"));
	        		} else {
	        			view.loadUrl(url);
	        		}
	        	}
	        }
	        return true;
	    }
	    
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// Any certificate error cancels the load instead of proceeding.
			handler.cancel();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// Unlike onReceivedTitle, this leaves loadError unset, so the blank page finishes
			// through the normal branch.
			view.stopLoading();
			webView1.setBackgroundResource(R.drawable.error);
			view.loadUrl("about:blank");
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Normally the page's html inner markup, wrapped in a head tag, goes to showSource.
			// After an error title it blanks again and clears loadError, so about:blank's own
			// finish takes the normal branch.
			if(!loadError){
			view.loadUrl("javascript:window.local_objcs.showSource('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
			}else{
				webView1.stopLoading();
				webView1.setBackgroundResource(R.drawable.error);
				view.loadUrl("about:blank");
				loadError=false;
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageFinished(view, url);
		}
	}
    /**
     * 销毁WebView
     */
@Override
public void onDestroy(){
    // The WebView is detached from its parent first, and destroy() comes last because the WebView
    // cannot be used after it.
    if (webView1 != null)
    {
        ViewParent parent = webView1.getParent();
        if (parent != null)
        {
            ((ViewGroup)parent).removeView(webView1);
        }
        webView1.stopLoading();
        webView1.getSettings().setJavaScriptEnabled(false);
        webView1.clearHistory();
        webView1.clearView();
        webView1.removeAllViews();
        webView1.destroy();
    }
	super.onDestroy();
}
}
