/*
 * Shows shop web pages in a WebView inside a pull-to-refresh layout, loading each page as a POST
 * that carries the user name and app version. onCreate builds the WebView with initWebView, loads
 * the start URL from Data.getA and seeds a back stack (urldata, urlid) that
 * shouldOverrideUrlLoading pushes and the back button pops. webViewClient serves some static files
 * from assets and turns special URLs into payment, share, screenshot or return-to-caller actions.
 * After each page it hands the HTML to InJavaScriptLocalObjcs, which sets the comment count and
 * plyn. plbtnonclick and sendbtnclick then use plyn and plid to post a comment through Mytask.
 */
package com.ralvodex.fxpu;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.spring.swiperefreshlayout.view.ScrollSwipeRefreshLayout;

import http.HttpUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.apache.http.util.EncodingUtils;

import publicdata.Data;

/**
 * Implements OnRefreshListener so that the pull-down gesture on refreshLayout calls onRefresh.
 */
public class Sparezi extends Activity implements SwipeRefreshLayout.OnRefreshListener{
    /**
     * Pull-to-refresh container that initWebView fills with the WebView; onProgressChanged stops
     * its spinner when a load reaches 100.
     */
    private ScrollSwipeRefreshLayout refreshLayout = null;

    /**
     * Static, so it holds the WebView of whichever screen ran initWebView last; onRefreshxx, being
     * static, reloads through it together with the static redourl and version.
     */
    private static WebView webView2;
    /** This screen's own WebView, which onDestroy releases. */
    private WebView ownWebView;
    private ImageView space_memu_title;
    private TextView index_memu_title;
    private RelativeLayout zilayout0;
    private RelativeLayout zilayout2;
    private  TextView spacezi_title;
    private TextView zi_space_new_plnum;
    /**
     * Comment input found in the dialog that plbtnonclick inflates; sendbtnclick reads it, so that
     * dialog must have been opened first.
     */
    private EditText pledt;
    private String plstrString="";
    private CustomDialog dialog;
    /**
     * Comment permission state: "0" until showSource has run for a page, then "1" when comments
     * are refused or "3" when the dialog may open.
     */
    String plyn="0";
    /**
     * Article id that onPageFinished cuts from the page URL; postComment sends it as the second
     * field of the comment body.
     */
    String plid="";
    AlertDialog alertDialog;
    View dialogViewx;
    /**
     * Single-Uri callback stored by the openFileChooser variants; onActivityResult answers it and
     * clears it.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Uri-array callback stored by onShowFileChooser; onActivityResult hands it to
     * onActivityResultAboveL ahead of mUploadMessage.
     */
    private ValueCallback<Uri[]> mUploadCallbackAboveL;
    private final static int FILECHOOSER_RESULTCODE = 101;
    /**
     * Index in urldata of the page now shown; 0 means the start page.
     */
    int urlid=0;
    /**
     * URL of the current page, which onRefresh, onRefreshxx, the back button and a successful
     * comment post all reload.
     */
    static String redourl;
    private String[] urldata;
    /**
     * Set by onReceivedTitle when a title looks like a server error, so that onPageFinished blanks
     * the next finished page instead of reading it.
     */
    Boolean loadError=false;
    /**
     * Share fields passed to MainActivity.share; shareurlx follows redourl, and sharetitlex
     * follows each received page title.
     */
    private String shareurlx = "https://shop.example/indexpage.jsp";
    private String sharetitlex = "附小铺";
    private String sharedesc="值得信赖的附近线上小商铺，线上购物线下实体店铺保障,购物取货方式多样化！";
    /**
     * App version name sent in every POST body; it stays "" if getVersionName throws.
     */
    static String version="";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.zi_space);
        try {
            version= HttpUtils.getVersionName(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        refreshLayout =findViewById(R.id.refresh_layout);
        // initWebView adds the new WebView to refreshLayout, so refreshLayout must be looked up
        // first.
        initWebView(getApplicationContext());
        // Captured straight away because the static webView2 is replaced when another instance
        // runs initWebView.
        ownWebView = webView2;

        // The body "Name=<user>&version=<version>" is turned into bytes through EncodingUtils with
        // the charset name "BASE64"; every load in this class builds the same body, except the
        // reload after a comment, which leaves out version.
        webView2.postUrl(Data.getA(),EncodingUtils.getBytes("Name=" + Data.getName()+"&version="+version, "BASE64"));

        zilayout0=findViewById(R.id.zilayout0);

        spacezi_title=findViewById(R.id.spacezi_title);
        space_memu_title=findViewById(R.id.space_memu_title);
        index_memu_title=findViewById(R.id.index_memu_title);
        zilayout2=findViewById(R.id.zilayout2);
        zi_space_new_plnum=findViewById(R.id.zi_space_new_message1);
        // Starting redourl at the start URL lets a refresh before any navigation reload that page.
        redourl=Data.getA();
        shareurlx =redourl;

        // Back stack of URLs, 50 slots to begin with and twice as many each time it fills. Slot 0
        // is the start page, and urlid stays 0 until a new URL is pushed.
        urldata=new String[50];
        urldata[urlid]=Data.getA();

        // The close button stays hidden while the start page is shown and appears once a page is
        // pushed.
        index_memu_title.setVisibility(View.GONE);
        settitle(Data.getA());

        // Back pops one entry and re-posts the URL below it, or closes the screen when already at
        // slot 0. With stack [A,B,C] and urlid 2, taps load B, then A (hiding the close button),
        // then finish. Entries above urlid stay in the array until the next push overwrites them.
        space_memu_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(urlid >0) {
                    urlid--;
                    redourl = urldata[urlid];
                    // Blanking first keeps the old page from showing while the POST loads, and the
                    // background picture fills the gap.
                    webView2.loadUrl("about:blank");
                    webView2.setBackgroundResource(R.drawable.bgpic);
                    webView2.postUrl(redourl, EncodingUtils.getBytes("Name=" + Data.getName() + "&version=" + version, "BASE64"));
                    if (urlid == 0) {
                        index_memu_title.setVisibility(View.GONE);
                    }
                    settitle(redourl);
                }
                else{
                    finish();
                }

            }
        });
        // Close leaves the screen at once, whatever depth the back stack has reached.
        index_memu_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();

            }
        });
        // The bar in zilayout2 shows only on article pages; onPageFinished and
        // shouldOverrideUrlLoading update it for later pages.
        if (Data.getA().indexOf("/Article/")>-1){
            zilayout2.setVisibility(View.VISIBLE);

        }
        else{
            zilayout2.setVisibility(View.GONE);
        }
    }
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView(Context context){
        try {
            webView2 = new WebView(context);
            LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            webView2.setLayoutParams(layoutParams1);

            WebSettings webSettings2 = webView2.getSettings();

            webSettings2.setJavaScriptEnabled(true);
            // Page scripts reach InJavaScriptLocalObjcs as window.local_objcs; onPageFinished
            // calls its showSource through that name.
            webView2.addJavascriptInterface(new InJavaScriptLocalObjcs(), "local_objcs");
            //开启DOM storage API 功能
            webSettings2.setDomStorageEnabled(true);
            webSettings2.setSaveFormData(true);
            webSettings2.setJavaScriptCanOpenWindowsAutomatically(true);
            webSettings2.setAllowFileAccess(true);
            // LOAD_CACHE_ELSE_NETWORK uses a cached copy even when it is stale, and goes to the
            // network only when nothing is cached.
            webView2.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            webSettings2.setDomStorageEnabled(true);
            webSettings2.setAppCacheEnabled(true);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
                webView2.getSettings().setMediaPlaybackRequiresUserGesture(false);
            }
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                // Drawing is switched to a software layer on API levels above 10.
                webView2.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }



            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
                webView2.getSettings().setMediaPlaybackRequiresUserGesture(false);
            }

            webView2.setBackgroundColor(android.R.color.transparent);

            webView2.setBackgroundResource(R.drawable.bgpic);
            webView2.setHorizontalScrollBarEnabled(false);//水平不显示
            webView2.setVerticalScrollBarEnabled(false); //垂直不显示
            webView2.setWebViewClient(new webViewClient());
            webView2.setWebChromeClient(new WebChromeClient() {

                // These openFileChooser overloads override nothing; older WebView versions call
                // them by name. Each one stores the single-Uri callback and opens an image picker
                // under FILECHOOSER_RESULTCODE.
                public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                    mUploadMessage = uploadMsg;
                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType("image/*");
                    startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);
                }

                public void openFileChooser(ValueCallback uploadMsg, String AcceptType) {
                    mUploadMessage = uploadMsg;
                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType("image/*");
                    startActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE);
                }

                public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                    mUploadMessage = uploadMsg;
                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType("image/*");
                    startActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE);
                }

                @Override
                public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                    mUploadCallbackAboveL = filePathCallback;
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("image/*");
                    startActivityForResult(Intent.createChooser(intent, "File Browser"), FILECHOOSER_RESULTCODE);
                    return true;
                }

                @Override
                public void onShowCustomView(View view, CustomViewCallback callback) {
                    super.onShowCustomView(view, callback);
                }
                @Override
                public void onCloseWindow(WebView window) {
                    super.onCloseWindow(window);
                }
                @Override
                public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
                    return super.onCreateWindow(view, dialog, userGesture, resultMsg);
                }
                @Override
                public void onReceivedTitle (WebView view ,  String title ){
                    // A title containing "error" (any case), "500 - " or the Chinese server-error
                    // phrase stops the load, shows the error picture and blanks the view.
                    // sharetitlex is still set afterwards, even for an error title.
                    if(title.toLowerCase().contains("error") || title.toLowerCase().contains("500 - ") ||title.toLowerCase().contains("内部服务器错误"))
                    {
                        view.stopLoading();
                        webView2.setBackgroundResource(R.drawable.error);
                        view.loadUrl("about:blank");
                        loadError = true;

                    }
                    sharetitlex=title;
                }
                // Alerts and beforeunload prompts are confirmed without being shown.
                @Override
                public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                    result.confirm();
                    return true;
                }

                @Override
                public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                    result.confirm();
                    return true;
                }

                @Override
                public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
                    result.confirm();
                    return true;
                }

                @Override
                public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                    // Prompts are accepted without being shown or typed into.
                    result.confirm();
                    return true;
                }

                @Override
                public void onProgressChanged(WebView view, int newProgress) {

                    //当加载的网页进度满格时，刷新完成
                    if(newProgress==100) {
                        // This stops the spinner for every load, including those started by
                        // onRefresh and onRefreshxx, which never stop it themselves.
                        refreshLayout.setRefreshing(false);
                    }
                }

            });

            ///添加WebView视图
            refreshLayout.addView(webView2);
            //设置WebView对象传递给刷新组件，用于监听WebView滑动状态
            refreshLayout.setViewGroup(webView2);
            /*创建刷新监听*/
            refreshLayout.setOnRefreshListener(this);
            /*设置按住拉动的颜色*/
            refreshLayout.setColorScheme(R.color.red,
                    R.color.gray, R.color.blue, R.color.white);

        } catch (Exception e) {
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == FILECHOOSER_RESULTCODE) {
            // A result with no pending callback is ignored.
            if (null == mUploadMessage && null == mUploadCallbackAboveL) return;
            // A cancelled pick, or one with no intent, gives null, which still answers and clears
            // the pending callback.
            Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();

            // The array callback wins when both are set; onActivityResultAboveL reads the intent
            // itself.
            if (mUploadCallbackAboveL != null) {
                onActivityResultAboveL(requestCode, resultCode, intent);
            } else if (mUploadMessage != null) {
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            }
        }
    }

    /**
     * 处理多文件选择回调的返回结果
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent data) {
        // Builds the Uri array for the API 21 callback from the picker intent.
        if (requestCode != FILECHOOSER_RESULTCODE || mUploadCallbackAboveL == null) {
            return;
        }

        Uri[] results = null;

        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {

                String dataString = data.getDataString();
                ClipData clipData = data.getClipData();

                // With multiple selection each clip item becomes one entry, so three picked images
                // give an array of three.
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }

                // A data string, when present, replaces any clip results: three clip items plus a
                // data URI end as a one-element array.
                if (dataString != null)
                    results = new Uri[]{Uri.parse(dataString)};
            }
        }
        mUploadCallbackAboveL.onReceiveValue(results);
        // Cleared so that a later picker result cannot answer the same request twice.
        mUploadCallbackAboveL = null;
    }
    /**
     *设置刷新进行时要运行的操作
     */
    @Override
    public void onRefresh() {
        // Pages whose URL contains puset.jsp, productset.jsp, fb.jsp or adddizhi.jsp are not
        // reloaded, and only the spinner is stopped. indexOf below 1 counts a match at position 0
        // as absent, so "…/fb.jsp?x" is skipped while a URL starting with "fb.jsp" reloads.
        if ((redourl.indexOf("puset.jsp")<1 && redourl.indexOf("productset.jsp")<1 && redourl.indexOf("fb.jsp")<1 && redourl.indexOf("adddizhi.jsp")<1)) {
            webView2.setBackgroundResource(R.drawable.bgpic);
            webView2.postUrl(redourl, EncodingUtils.getBytes("Name=" + Data.getName() + "&version=" + version, "BASE64"));
        }
        else{
            refreshLayout.setRefreshing(false);

        }
    }

    /**
     * Static reload of the current page through the newest WebView; the spinner, if any, stops in
     * onProgressChanged.
     */
    public static void onRefreshxx() {
        webView2.setBackgroundResource(R.drawable.bgpic);
        webView2.postUrl(redourl, EncodingUtils.getBytes("Name=" + Data.getName() + "&version=" + version, "BASE64"));
    }
    //依据请求的URL返回assets中对应的本地文件
    private WebResourceResponse getWebResourceResponse(String url,String mimeType,String suffix) {
        WebResourceResponse wr = null;
        //处理网页地址，得到实际的文件名
        String tmp = url.replace("http://", "").replace("https://", "");
        // The "/wap" cut happens only when it appears after position 0.
        if (tmp.indexOf("/wap")>0){
            tmp = HttpUtils.getstr(tmp+"[x]","/wap","[x]");
        }
        if (tmp.indexOf("?") > 0) {
            tmp = HttpUtils.getstr("[x]"+tmp, "[x]", "?");
        }
        tmp = HttpUtils.getstr(tmp+"[x]", "/", "[x]");
        try {
            InputStream is = getAssets().open(tmp);
            if (is != null) {
                wr = new WebResourceResponse(mimeType, "UTF-8", is);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return wr;
    }
    class webViewClient extends WebViewClient {

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            if (url.endsWith(".png")){
                return getWebResourceResponse(url,"image/png",".png");
            }else if (url.endsWith(".gif")){
                return getWebResourceResponse(url,"image/gif",".gif");
            } else if (url.endsWith(".jpg")){
                return getWebResourceResponse(url,"image/jpeg",".jpg");
            } else if (url.endsWith(".jpeg")) {
                return getWebResourceResponse(url, "image/jpeg",".jpeg");
            } else if (url.endsWith(".js")){
                return getWebResourceResponse(url,"text/javascript",".js");
            }else if (url.endsWith(".css")){
                return getWebResourceResponse(url,"text/css",".css");
            } else if (url.endsWith(".html")){
                return getWebResourceResponse(url,"text/html",".html");
            } else {
                return null;

            }
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            if (request.getUrl().toString().endsWith(".png")){
                return getWebResourceResponse(request.getUrl().toString(),"image/png",".png");
            }else if (request.getUrl().toString().endsWith(".gif")){
                return getWebResourceResponse(request.getUrl().toString(),"image/gif",".gif");
            }else if (request.getUrl().toString().endsWith(".jpg")){
                return getWebResourceResponse(request.getUrl().toString(),"image/jpeg",".jpg");
            } else if (request.getUrl().toString().endsWith(".jpeg")) {
                return getWebResourceResponse(request.getUrl().toString(), "image/jpeg",".jpeg");
            } else if (request.getUrl().toString().endsWith(".js")){
                return getWebResourceResponse(request.getUrl().toString(),"text/javascript",".js");
            } else if (request.getUrl().toString().endsWith(".css")){
                return getWebResourceResponse(request.getUrl().toString(),"text/css",".css");
            }else if (request.getUrl().toString().endsWith(".html")){
                return getWebResourceResponse(request.getUrl().toString(),"text/html",".html");
            } else {
                return null;

            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view,String url){
            if(url.indexOf("wxpay:")>0){
                MainActivity.pay(url);
            }
            else if(url.indexOf(":share")>0){
                if(url.indexOf(":sharequan")>0){
                    MainActivity.share(true,shareurlx,sharetitlex,sharedesc);
                }
                else{
                    MainActivity.share(false,shareurlx,sharetitlex,sharedesc);
                }
            }
            else if(url.indexOf("indexpage.jsp")>0){
                // indexpage, mycart and home each return a statestr extra to the caller with
                // RESULT_OK and close the screen.
                Intent intent = new Intent();
                intent.putExtra("statestr", "no");
                setResult(RESULT_OK, intent);
                finish();
            }
            else if (url.indexOf("mycart.jsp")>0){
                // For the cart, two Data flags are set before returning.
                Data.setcarttime("0");
                Data.setrefreshx("1");
                Intent intent = new Intent();
                intent.putExtra("statestr", "mycart");
                setResult(RESULT_OK, intent);
                finish();
            }
            else if (url.indexOf("home.jsp")>0){
                Intent intent = new Intent();
                intent.putExtra("statestr", "loginok");
                setResult(RESULT_OK, intent);
                finish();
            }
            else if (url.indexOf("saveimage.png")>0){
                // The screenshot is saved only once write-storage permission has been granted;
                // otherwise a toast tells the user to grant it in system settings.
                if(ContextCompat.checkSelfPermission(getApplication(), Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED)
                {
                    Toast.makeText(getApplication(), "抱歉，您安装过程未允许保存图片到本地权限，请自行到系统设置打开相应权限！",Toast.LENGTH_LONG).show();

                }
                else {
                    saveBitmap(activityShot(Sparezi.this));
                }
            }
            else {
                // mailto:, geo: and tel: links go to the system through ACTION_VIEW and leave the
                // back stack and redourl unchanged.
                if (url.startsWith("mailto:") || url.startsWith("geo:") || url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
                    startActivity(intent);

                } else {
                    if (url.indexOf("/Article/")<=-1){
                        zilayout2.setVisibility(View.GONE);
                    }
                    // URLs containing getopenid.jsp are loaded but never pushed or made current,
                    // so back and refresh skip them.
                    if (url.indexOf("getopenid.jsp")<1) {
                        redourl = url;
                        shareurlx = redourl;
                        // A URL equal to the top entry is not pushed twice.
                        if (!(urldata[urlid].equals(url))) {
                            // The array doubles when the next slot would fall off its end: with
                            // length 50 and urlid 49, it grows to 100 and the URL goes into slot
                            // 50.
                            if (urlid + 1 == urldata.length) {
                                urldata = Arrays.copyOf(urldata, urldata.length * 2);
                            }
                            urlid++;
                            urldata[urlid] = url;
                            if (urlid > 0) {
                                index_memu_title.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    // Every followed link is reloaded as a POST carrying the name and version,
                    // after blanking and showing the background picture.
                    view.loadUrl("about:blank");
                    view.setBackgroundResource(R.drawable.bgpic);
                    view.postUrl(url, EncodingUtils.getBytes("Name=" + Data.getName() + "&version=" + version, "BASE64"));
                    settitle(url);
                }
            }
            return true;
        }
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // A load with a certificate error is cancelled, and this handler shows nothing else.
            handler.cancel();//ssl验证不通过时取消加载
        }
        @Override
        public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {

            view.stopLoading();
            webView2.setBackgroundResource(R.drawable.error);
            view.loadUrl("about:blank");

        }

        @Override
        public void onPageFinished(WebView view, String url){

            super.onPageFinished(view, url);
            // loadError is set only by onReceivedTitle, and cleared once the page after it is blanked.
            if (!loadError){
                // The article bar follows the loaded URL, whichever way the page was reached.
                if (url.indexOf("/Article/")>-1){
                    zilayout2.setVisibility(View.VISIBLE);
                }
                else{
                    zilayout2.setVisibility(View.GONE);
                }
                // plid is taken from a ".html" URL first, then from "?ID=", then from "?id=",
                // stopping before any "&". A URL with none of these leaves plid as it was.
                if (url.indexOf(".html")>0){
                    if (url.indexOf("/?")>0){
                        plid=HttpUtils.getstr(url,"/?",".html");
                    }
                    else {
                        plid=HttpUtils.getstr(url,"/",".html");
                    }
                }
                else if (url.indexOf("?ID=")>0){
                    String xx=HttpUtils.getstr(url+"[xx]","?ID=","[xx]");
                    if (xx.indexOf("&")>0){
                        plid=HttpUtils.getstr("[xx]"+xx,"[xx]","&");
                    }
                    else {
                        plid=xx;
                    }
                }
                else if (url.indexOf("?id=")>0){
                    String xx=HttpUtils.getstr(url+"[xx]","?id=","[xx]");
                    if (xx.indexOf("&")>0){
                        plid=HttpUtils.getstr("[xx]"+xx,"[xx]","&");
                    }
                    else {
                        plid=xx;
                    }
                }

                // The page's whole markup, wrapped in "<head>", is passed to showSource through
                // the local_objcs bridge.
                view.loadUrl("javascript:window.local_objcs.showSource('<head>'+"
                        +"document.getElementsByTagName('html')[0].innerHTML+'</head>');");

            }
            else{
                // The page finishing after an error title, normally the blank page, is blanked
                // again, and the flag is cleared so the next page is handled normally.
                webView2.stopLoading();
                webView2.setBackgroundResource(R.drawable.error);
                view.loadUrl("about:blank");
                loadError = false;
            }
        }
    }

    /**
     * Bridge object exposed to page scripts. Its methods run on the WebView's JavaScript thread,
     * not on the UI thread.
     */
    final class InJavaScriptLocalObjcs {
        @JavascriptInterface
        public void showSource(String html) {
            // "<>" is added as the end marker for the second cut, which takes the text after
            // "<span>".
            String plj=HttpUtils.getstr(html,"人关注过","人讨论").trim()+"<>";
            String plnum=HttpUtils.getstr(plj,"<span>","<>").trim();
            // A page without a count, a blank page included, leaves plnum empty.
            if (plnum.matches("\\d+") && Integer.parseInt(plnum)>999){
                plnum="999+";
            }
            try {
                // Views may be changed only on the UI thread.
                final String plnumx = plnum;
                runOnUiThread(new Runnable() {
                    public void run() {
                        zi_space_new_plnum.setText(plnumx);
                    }
                });
            } catch (Exception e) {

            }
            // When the text between "postmeta" and "<span>" lacks "avatar", comments are refused
            // ("1"); otherwise plyn becomes "3".
            plj=HttpUtils.getstr(html,"postmeta","<span>");
            if (plj.indexOf("avatar")==-1){
                plyn="1";
            }
            else if(plj.indexOf("avatar")>-1){
                plyn="3";
            }
            else {
                plyn="3";
            }
        }
    }


    /**
     * Checks run in order: a user named "none" is told to log in, plyn "0" means the page is still
     * being read, and "1" means comments are closed. Only for any other value is the dialog
     * opened.
     */
    public void plbtnonclick(View view){
        if (Data.getName().trim().equals("none")){
            View layout = LayoutInflater.from(Sparezi.this).inflate(R.layout.toast_message, null);
            TextView text = layout.findViewById(R.id.error);
            text.setText("  请先登录后再进行评论哟！");
            Toast toast = new Toast(Sparezi.this);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(layout);
            toast.show();
            return;
        }

        if (plyn.equals("0")){
            Toast toast2 = Toast.makeText(getApplicationContext(), "数据加载中，稍等片刻再评论哟！", Toast.LENGTH_LONG);
            toast2.setGravity(Gravity.CENTER, 0, 0);
            toast2.show();
            return;
        }
        else if (plyn.equals("1")){
            Toast toast2 = Toast.makeText(getApplicationContext(), "抱歉，此文章禁止发评论哟！", Toast.LENGTH_LONG);
            toast2.setGravity(Gravity.CENTER, 0, 0);
            toast2.show();
            return;
        }
        else{
            dialogViewx = LayoutInflater.from(this).inflate(R.layout.pldialog, null);

            pledt=dialogViewx.findViewById(R.id.pleditText1);
            pledt.setFocusable(true);
            pledt.setFocusableInTouchMode(true);
            pledt.requestFocus();
            // Asks for the soft keyboard to show so the user can type at once.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            android.app.AlertDialog.Builder builder  = new AlertDialog.Builder(this);
            alertDialog = builder.create();

            // The dialog is shown first and its window content is then replaced with dialogViewx,
            // the view that holds pledt, which sendbtnclick reads.
            alertDialog.setView(getLayoutInflater().inflate(R.layout.pldialog, null));
            alertDialog.show();
            Window window = alertDialog.getWindow();
            window.setContentView(dialogViewx);
        }
    }
    String urlstr;
    /**
     * Text is trimmed and then rejected when shorter than 5 characters ("abcd" fails, and so does
     * empty text) or when HttpUtils.isExCharx flags it. Otherwise the dialog is hidden and the
     * comment is posted.
     */
    public void sendbtnclick(View view) {
        plstrString = pledt.getText().toString().trim();

        if (plstrString.equals("") || plstrString.length() < 5) {
            Toast toast2 = Toast.makeText(getApplicationContext(), "评论内容太少了，再凑点字数吧！", Toast.LENGTH_LONG);
            toast2.setGravity(Gravity.CENTER, 0, 0);
            toast2.show();
        } else if (HttpUtils.isExCharx(plstrString)) {
            Toast toast_2 = Toast.makeText(getApplicationContext(), "评论内容不能包含特殊字符哟！", Toast.LENGTH_LONG);
            toast_2.setGravity(Gravity.CENTER, 0, 0);
            toast_2.show();

        } else {
            alertDialog.hide();
            postComment();
        }
    }
    public void postComment(){
        // The body is the URL-encoded string "name|plid|text|". It is kept in urlstr because
        // Mytask reads it on its background thread.
        urlstr = HttpUtils.toURLEncoded(Data.getName() + "|"+plid+"|"+plstrString+"|");

        new Mytask().execute(getString(R.string.indexurl)+getString(R.string.plurl));
    }
    /**
     * Posts urlstr to the comment URL, which is built from two string resources, then reports the
     * outcome with a custom toast.
     */
    class Mytask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // Runs off the UI thread, with a timeout value of 30000 passed to
            // HttpUtils.sentPostMethod.
            return HttpUtils.sentPostMethod(params[0],"UTF-8",urlstr,Sparezi.this,30000);
        }

        @Override
        protected void onPostExecute(String back_url)
        {
            super.onPostExecute(back_url);
            // Any "404" in the reply's text, with markup removed, counts as failure. Any other
            // reply counts as success and reloads redourl so the new comment appears.
            if (Html.fromHtml(back_url).toString().indexOf("404")>=0) {
                View layout = LayoutInflater.from(getApplicationContext()).inflate(R.layout.toast_message, null);
                TextView text = layout.findViewById(R.id.error);
                text.setText("    网络出错，评论失败，稍后再试！");
                Toast toast = new Toast(getApplicationContext());
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.setView(layout);
                toast.show();
            }
            else { View layout = LayoutInflater.from(getApplicationContext()).inflate(R.layout.toast_message, null);
                TextView text = layout.findViewById(R.id.error);
                text.setText("    评论发表成功！！");
                Toast toast = new Toast(getApplicationContext());
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.setView(layout);
                toast.show();
                webView2.postUrl(redourl, EncodingUtils.getBytes("Name=" + Data.getName(),"BASE64"));}
        }
    }
    @Override
    public void onDestroy() {
        // The WebView is detached from its parent and stopped before destroy. It is this screen's
        // own: the static webView2 may already hold a newer screen's.
        WebView webView2 = ownWebView;
        if (webView2 != null) {
            ViewParent parent = webView2.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(webView2);
            }
            webView2.stopLoading();
            webView2.getSettings().setJavaScriptEnabled(false);
            webView2.clearHistory();
            webView2.clearView();
            webView2.removeAllViews();
            webView2.destroy();
        }
        super.onDestroy();
    }
    /**
     * Captures the window's decor view from its drawing cache and crops off the status bar, whose
     * height is the top of the visible frame. On a 1080×1920 screen with a top of 72, the result
     * is 1080×1848, taken from row 72 down.
     */
    public  static Bitmap activityShot(Activity activity) {
        View view = activity.getWindow().getDecorView();
        //启用DrawingCache并创建位图
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        Bitmap bitmap2 = view.getDrawingCache();
        Rect frame = new Rect();
        //获取状态栏高度
        view.getWindowVisibleDisplayFrame(frame);
        int statusBarHeights = frame.top;
        WindowManager windowManager = activity.getWindowManager();
        //获取屏幕宽和高
        DisplayMetrics outMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(outMetrics);
        int widths = outMetrics.widthPixels;
        int heights = outMetrics.heightPixels;
        //去掉状态栏
        Bitmap bmp = Bitmap.createBitmap(bitmap2, 0, statusBarHeights, widths, heights - statusBarHeights);
        view.destroyDrawingCache();
        // The cache is dropped and disabled after the crop, so it is not kept between captures.
        view.setDrawingCacheEnabled(false);
        return bmp;
    }

    /**
     * Writes the bitmap as a PNG into an "image" folder on external storage, named by the current
     * time down to the minute. A second save within the same minute writes to the same name and
     * replaces the first file.
     */
    public void saveBitmap(Bitmap photo){
        //定义文件存储路径
        File dirFile = new File(Environment.getExternalStorageDirectory(),"image");
        if(!dirFile.exists()){              //如果该目录不存在，则创建该目录
            dirFile.mkdir();
        }



        String ddmm = new SimpleDateFormat("yyyy年MM月dd日 HH:mm").format(new Date(System.currentTimeMillis()))+".png";

        File myCaptureFile = new File(dirFile, ddmm);
        try {
            FileOutputStream outputStream = new FileOutputStream(myCaptureFile);
            photo.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.flush();
            outputStream.close();

        }catch (Exception e) {
            e.printStackTrace();
            // When the file cannot be written, the gallery insert, scan and success callback are
            // all skipped.
            return;
        }
        //保存图片后发送广播通知更新数据库
        try {
            // insertImage also adds the file to the system image collection; a failure there is
            // only printed, and the scan broadcast and toast still follow.
            MediaStore.Images.Media.insertImage(this.getContentResolver(),
                    myCaptureFile.getAbsolutePath(), ddmm, null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(myCaptureFile)));
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(Sparezi.this, "已保存到相册", Toast.LENGTH_SHORT).show();
                // The page's downloadQRCodeSuccessCb script function is called to tell it the save
                // is done.
                webView2.loadUrl("javascript:downloadQRCodeSuccessCb()");
            }
        });
    }

    /**
     * Each test runs independently, not as else-if, so the last match sets the title.
     * "…/wap/Article/5.html" matches "/Article/" and then "/wap/", ending as "官方动态". A URL
     * matching none keeps the previous title.
     */
    private void settitle(String str) {
        if (str.contains("/shop.jsp")){
            spacezi_title.setText("附小铺");
        }
        if (str.contains("/orderlist.jsp")){
            spacezi_title.setText("订单管理");
        }
        if (str.contains("/dizhi.jsp")){
            spacezi_title.setText("地址管理");
        }
        if (str.contains("/guanzhu.jsp")){
            spacezi_title.setText("我关注的小铺");
        }
        if (str.contains("/xiaopu.jsp")){
            spacezi_title.setText("我的小铺");
        }
        if (str.contains("/myshop.jsp")){
            spacezi_title.setText("我是店长");
        }
        if (str.contains("/buy.jsp")){
            spacezi_title.setText("商品详情");
        }
        if (str.contains("/buy_order.jsp")){
            spacezi_title.setText("确认订单");
        }
        if (str.contains("/orderlist_detail.jsp")){
            spacezi_title.setText("订单详情");
        }
        if (str.contains("/Article/")){
            spacezi_title.setText("动态信息");
        }
        if (str.contains("/adddizhi.jsp")){
            spacezi_title.setText("填写地址");
        }
        if (str.contains("/puset.jsp")){
            spacezi_title.setText("店铺信息");
        }
        if (str.contains("/deliver.jsp")){
            spacezi_title.setText("配送方式管理");
        }
        if (str.contains("/deliveredit.jsp")){
            spacezi_title.setText("配送方式设置");
        }
        if (str.contains("/payway.jsp")){
            spacezi_title.setText("收款方式管理");
        }
        if (str.contains("/class.jsp")){
            spacezi_title.setText("商品分类管理");
        }
        if (str.contains("/addclass.jsp")){
            spacezi_title.setText("商品分类编辑");
        }
        if (str.contains("/product.jsp")){
            spacezi_title.setText("商品管理");
        }
        if (str.contains("/productset.jsp")){
            spacezi_title.setText("商品信息");
        }
        if (str.contains("/mycoupon.jsp")){
            spacezi_title.setText("我的关注量");
        }
        if (str.contains("/myorderlist.jsp")){
            spacezi_title.setText("店铺订单管理");
        }
        if (str.contains("/mymanager.jsp")){
            spacezi_title.setText("我的店长");
        }
        if (str.contains("/myally.jsp")){
            spacezi_title.setText("我的盟商");
        }
        if (str.contains("/dongtai.jsp")){
            spacezi_title.setText("动态管理");
        }
        if (str.contains("/fb.jsp")){
            spacezi_title.setText("动态发布");
        }
        if (str.contains("/qrcode.jsp")){
            spacezi_title.setText("二维码管理");
        }
        if (str.contains("/myincome.jsp")){
            spacezi_title.setText("资金帐单");
        }
        if (str.contains("/mycode.jsp")){
            spacezi_title.setText("我的个人信息");
        }
        if (str.contains("/wap/")){
            spacezi_title.setText("官方动态");
        }
        if (str.contains("/myspread.jsp")){
            spacezi_title.setText("我的推广中心");
        }

    }
    public void shareonclick(View view){
    }
}
