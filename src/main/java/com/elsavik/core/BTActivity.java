/*
 * Hosts Cordova web views in one full-screen RelativeLayout and tracks them in pageStack, whose
 * top entry is the page on screen. onCreate builds the layout and runs launchSetting, and the
 * first loadUrl creates the web view and sets the content view. Page events arrive through
 * onMessage: onPageFinished either reveals the first page or animates to the top of pageStack
 * through switchWebview, while the back key pops the stack and animates with the opposite slide.
 * It also relays activity results to a waiting plugin, forwards lifecycle calls to appView, and
 * offers splash, spinner and error dialogs plus a shared key-value map.
 */
package com.elsavik.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaChromeClient;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewClient;
import org.apache.cordova.IceCreamCordovaWebViewClient;
import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.LOG;
import org.json.JSONException;
import org.json.JSONObject;

public class BTActivity extends AppCompatActivity implements CordovaInterface {

    /**
     * Parent of every web view and overlay; init is what makes it the content view.
     */
    public RelativeLayout root;
    /**
     * The web view on screen; switchWebview and the back key reassign it only when their incoming
     * animation ends.
     */
    public CordovaWebView appView;
    public PropertyHelper propertyHelper;
    public int screenHeight;
    public int screenWith;
    private String TAG = BTActivity.class.getName();
    private int backgroundColor = Color.BLACK;
    protected int splashscreen = 0;
    protected Dialog splashDialog;
    private final ExecutorService threadPool = Executors
            .newCachedThreadPool();
    /**
     * The top entry is the current page, and each entry keeps its own web view, which the back key
     * destroys after popping it.
     */
    public final Stack<PageInfo> pageStack = new Stack<>();
    public boolean isFirstWebview = true;// 是否为第一个打开的WebView
    protected CordovaPlugin activityResultCallback = null;
    /**
     * Copy of keepRunning taken when a plugin starts an activity; onResume passes it back to
     * appView.
     */
    protected boolean activityResultKeepRunning;
    protected boolean keepRunning = true;
    private String initCallbackClass;
    public Map<String, Object> runtimeVariable = new HashMap<String, Object>(); //做为临时共享变量值存储
    /**
     * Set before a reload so the next onPageFinished only clears it instead of switching or
     * revealing a page.
     */
    public boolean isRefresh = false;//是否刷新页面的标记
    /**
     * 0 before the first back press on the last page, and 1 for the 3000 ms after it.
     */
    private int backFlag=0;
    protected ProgressDialog spinnerDialog = null; //自定义弹窗
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Config and propertyHelper are set before super.onCreate. setupLayout runs before
        // launchSetting so the screen sizes exist when a subclass shows a splash there.
        Config.init(this);
        propertyHelper = new PropertyHelper(getIntent().getExtras());
        super.onCreate(savedInstanceState);
        LOG.d(TAG, "Activity Create");

        // Restores the plugin class name saved by onSaveInstanceState so onActivityResult can find
        // the plugin again.
        if (savedInstanceState != null) {
            initCallbackClass = savedInstanceState.getString("callbackClass");
        }

        //初始化界面
        setupLayout();
        //启动设置
        launchSetting();

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    public void setupLayout() {
        // 获取屏幕信息
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        this.screenHeight = dm.heightPixels;
        this.screenWith = dm.widthPixels;

        //初始化布局
        root = new RelativeLayoutSoftKeyboardDetect(this, screenWith, screenHeight);
        root.setBackgroundColor(backgroundColor);
        root.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * 加载指定地址网页
     */
    public void loadUrl(String url, JSONObject props) {
        // Only the first call creates a web view; later calls reuse appView.
        if (appView == null) {
            init();
        }
        appView.setBackgroundColor(backgroundColor);
        appView.loadUrl(url);

        // If the top entry already belongs to appView, it is replaced and keeps its random id and
        // slide type. Otherwise, e.g. on the first call with an empty stack, a new entry with null
        // id and slide type is pushed.
        PageInfo shown = pageStack.isEmpty() ? null : pageStack.lastElement();
        if (shown != null && shown.getWebView() == appView) {
            pageStack.set(pageStack.size() - 1, new PageInfo(appView, url, props, shown.getRandomId(), shown.getSlideType()));
        } else {
            pageStack.add(new PageInfo(appView, url, props, null, null));
        }
    }

    @SuppressWarnings("deprecation")
    public void launchSetting(){

    }

    /**
     * 发消息到WebView
     */
    public void postMessage(String id, Object data) {
        // Messages sent before the first loadUrl are dropped because appView is still null.
        if (this.appView != null) {
            this.appView.postMessage(id, data);
        }
    }

    /**
     * 创建 WebView
     */
    public CordovaWebView createWebView(){
        CordovaWebView cordovaWebView = new CordovaWebView(this);
        CordovaWebViewClient viewClient;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            viewClient = new CordovaWebViewClient(this, cordovaWebView);
        }else{
            viewClient = new IceCreamCordovaWebViewClient(this, cordovaWebView);
        }
        CordovaChromeClient chromeClient = new CordovaChromeClient(this, cordovaWebView) {
            public boolean onConsoleMessage(ConsoleMessage consoleMessage)
            {
                return super.onConsoleMessage(consoleMessage);
            }
        };
        WebSettings webSettings = cordovaWebView.getSettings();
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        cordovaWebView.setWebViewClient(viewClient);
        cordovaWebView.setWebChromeClient(chromeClient);
        viewClient.setWebView(cordovaWebView);
        chromeClient.setWebView(cordovaWebView);
        cordovaWebView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0F));
        // Starts hidden. onMessage makes the first page visible on onPageFinished, and later pages
        // appear through switchWebview.
        cordovaWebView.setVisibility(View.INVISIBLE);
        return cordovaWebView;
    }

    public void init() {
        // The activity's layout is not shown until the first loadUrl reaches this point.
        appView = createWebView();
        this.root.addView(appView);
        setContentView(this.root);
    }

    public BTActivity getActivity() {
        return this;
    }

    public ExecutorService getThreadPool() {
        return threadPool;
    }

    /**
     * 接收W3C Postmessage消息
     */
    public Object onMessage(String id, Object data) {
        // The refresh flag is checked first, so a reload never triggers a page switch or reveal.
        if ("onPageFinished".equals(id)) {
            //刷新webview
            if(isRefresh){
                //刷新完成后把标志复位
                isRefresh = false;
            }else if (!isFirstWebview) {
                // 结束第一个元素加载完毕事件，转换页面
                this.switchWebview(data.toString());
            } else {
                appView.setVisibility(View.VISIBLE);
            }
        } else if ("onReceivedError".equals(id)) {
            // Expects a JSONObject with errorCode, description and url; a missing key is only
            // logged.
            JSONObject d = (JSONObject) data;
            try {
                this.onReceivedError(d.getInt("errorCode"), d.getString("description"), d.getString("url"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if ("isRefresh".equals(id)) {
            // The cast unboxes, so data must be a Boolean.
            this.isRefresh = (boolean)data;
        }
        return null;
    }

    /**
     * 页面切换操作
     */
    protected void switchWebview(String url) {
        //切换页面
        final PageInfo inPageInfo = this.pageStack.lastElement();
        // The incoming page is the stack top. An empty or null slide type defaults to "left", and
        // any other value must be an exact lowercase AnimationType name or valueOf throws.
        String slideType = inPageInfo.getSlideType();
        if(TextUtils.isEmpty(slideType)){
            slideType = "left";
        }
        PairAnimation pairAnimation = AnimationManager.getPairAnimation(this, AnimationType.valueOf(slideType), true);
        Animation inAnimation = pairAnimation.getInAnimation();
        Animation outAnimation = pairAnimation.getOutAnimation();
        final CordovaWebView inWebView = inPageInfo.getWebView();
        inAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation arg0) {}
            @Override public void onAnimationRepeat(Animation arg0) {}
            @Override public void onAnimationEnd(Animation arg0) {
                // Hides the old view, which stays in root, and hands focus and appView to the new
                // one.
                appView.setVisibility(View.GONE);
                inWebView.setVisibility(View.VISIBLE);
                inWebView.setFocusable(true);
                inWebView.requestFocus();
                appView= inWebView;
            }
        });
        inWebView.clearAnimation();
        inWebView.startAnimation(inAnimation);

        outAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation arg0) {}
            @Override public void onAnimationRepeat(Animation arg0) {}
            @Override public void onAnimationEnd(Animation arg0) {

            }
        });
        // appView is still the outgoing page here, because the swap happens only in the
        // in-animation's end callback.
        appView.clearAnimation();
        appView.startAnimation(outAnimation);
    }

    /**
     * Activity方法
     */
    @Override
    public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
        // The plugin receives the result in onActivityResult. keepRunning is saved and turned off
        // while it waits, and onResume passes both values to appView.
        this.activityResultCallback = command;
        this.activityResultKeepRunning = this.keepRunning;
        if (command != null) {
            this.keepRunning = false;
        }
        super.startActivityForResult(intent, requestCode);
    }

    public void setActivityResultCallback(CordovaPlugin plugin) {
        this.activityResultCallback = plugin;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // 文件选择返回
        if (requestCode == CordovaChromeClient.FILECHOOSER_RESULTCODE)  {
            Uri result = null;
            ValueCallback<Uri> mUploadMessage = appView.getWebChromeClient().getValueCallback();
            if (mUploadMessage == null)
                return;
            // Cancelled or data-less results still call back, with null.
            if (intent != null && resultCode == RESULT_OK)
                result = intent.getData();
            mUploadMessage.onReceiveValue(result);
        }
        CordovaPlugin callback = this.activityResultCallback;
        if (callback == null) {
            // After a restore the callback field is empty, so the plugin is looked up by the class
            // name saved in onSaveInstanceState and kept for later results.
            if (this.initCallbackClass != null) {
                this.activityResultCallback = this.appView.pluginManager.getPlugin(this.initCallbackClass);
                if (this.activityResultCallback != null) {
                    this.activityResultCallback.onActivityResult(requestCode, resultCode, intent);
                }
            }
        } else {
            callback.onActivityResult(requestCode, resultCode, intent);
        }

    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean ret = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // On the last page, the first back press shows a toast and opens a 3000 ms window; a
            // second press inside it ends the process through endActivity.
            if (this.pageStack.size() <= 1){
                if(this.backFlag == 0) {
                    Toast.makeText(this, "再按一次就退出应用!", Toast.LENGTH_SHORT).show();
                    this.backFlag ++;
                    //启动计时器，在指定时间内解除退出模式
                    this.root.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            backFlag = 0;
                        }
                    }, 3000);
                }else{
                    //计时器内再次操作，直接退出程序
                    endActivity();
                }
            }else{
                //还有其它页面
                final PageInfo currentPageInfo = pageStack.pop();
                // The current page is popped before the animation, so pageStack already has the
                // previous page on top while it runs.
                final CordovaWebView currentWebView = currentPageInfo.getWebView();
                final PageInfo prevPageInfo = pageStack.lastElement();
                final CordovaWebView prevWebView = prevPageInfo.getWebView();

                //计算动画类型，采用相反类型
                String slideType = currentPageInfo.getSlideType();
                // Reverses the slide of the page being closed, e.g. a page that came in with
                // "left" leaves with the "right" pair.
                PairAnimation pairAnimation = AnimationManager.getPairAnimation(this, AnimationType.valueOf(AnimationManager.getOptSlideType(slideType)), true);
                Animation inAnimation = pairAnimation.getInAnimation();
                Animation outAnimation = pairAnimation.getOutAnimation();
                inAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override public void onAnimationStart(Animation arg0) {}
                    @Override public void onAnimationRepeat(Animation arg0) {}
                    @Override public void onAnimationEnd(Animation arg0) {
                        appView.setVisibility(View.GONE);
                        prevWebView.setVisibility(View.VISIBLE);
                        prevWebView.setFocusable(true);
                        prevWebView.requestFocus();
                        appView= prevWebView;
                        appView.requestFocus();
                    }
                });
                prevWebView.startAnimation(inAnimation);

                outAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override public void onAnimationStart(Animation arg0) {}
                    @Override public void onAnimationRepeat(Animation arg0) {}
                    @Override public void onAnimationEnd(Animation arg0) {
                        // Once the closed page has slid out, its web view is removed from root and
                        // destroyed on the UI thread; it is never reused.
                        BTActivity.this.runOnUiThread(new Runnable() {
                            @Override public void run() {
                                root.removeView(currentWebView);
                                currentWebView.removeAllViews();
                                currentWebView.destroy();
                            }
                        });
                    }
                });
                // appView is still the page being closed here, so it plays the out animation.
                appView.startAnimation(outAnimation);
            }
            // Every back press is consumed, while other keys return false without calling super.
            ret = true;
        }
        return ret;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without a web view, endActivity finishes the activity and exits the process.
        if (this.appView != null) {
            this.appView.handleDestroy();
        }else{
            this.endActivity();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (this.appView != null) {
            // keepRunning was turned off by startActivityForResult if a plugin is waiting on a
            // result.
            this.appView.handlePause(keepRunning);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.appView != null) {
            this.appView.handleResume(this.keepRunning, this.activityResultKeepRunning);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the class name is saved, and onCreate reads it back under "callbackClass".
        if (activityResultCallback != null) {
            String name = activityResultCallback.getClass().getName();
            outState.putString("callbackClass", name);
        }
    }

    public void endActivity() {
        // finish alone would leave the process running, while System.exit(0) ends it at once.
        super.finish();
        //返回完整的进程退出
        System.exit(0);
    }

    /**
     * Report a page load error; errors other than a failed host lookup hide the page and show an exit dialog.
     */
    public void onReceivedError(final int errorCode, final String description, final String failingUrl) {
        // exit is passed on to displayError, so the dialog's OK button ends the process through
        // endActivity.
        final boolean exit = errorCode != WebViewClient.ERROR_HOST_LOOKUP;
        final BTActivity me = this;
        this.runOnUiThread(new Runnable() {
            public void run() {
                if (exit) {
                    me.appView.setVisibility(View.GONE);
                    me.displayError("Application Error", description + " (" + failingUrl + ")", "OK", exit);
                }
            }
        });
    }

    /**
     * Display an error dialog and optionally exit application.
     */
    public void displayError(final String title, final String message, final String button, final boolean exit) {
        final BTActivity me = this;
        this.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    AlertDialog.Builder dlg = new AlertDialog.Builder(me);
                    dlg.setMessage(message);
                    dlg.setTitle(title);
                    // The dialog can't be cancelled, so OK is the only way out of it.
                    dlg.setCancelable(false);
                    dlg.setPositiveButton(button,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    if (exit) {
                                        me.endActivity();
                                    }
                                }
                            });
                    dlg.create();
                    dlg.show();
                } catch (Exception e) {
                    me.finish();
                }
            }
        });
    }

    protected void showSplashScreen(final int time) {
        // 新建图片显示
        final LinearLayout splashLayout = new LinearLayout(this);
        splashLayout.setMinimumHeight(screenHeight);
        splashLayout.setMinimumWidth(screenWith);
        splashLayout.setOrientation(LinearLayout.VERTICAL);
        splashLayout.setBackgroundColor(backgroundColor);
        splashLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.0F));
        // splashscreen must hold a drawable id before this call; DebugActivity sets it in
        // launchSetting.
        splashLayout.setBackgroundResource(splashscreen);
        final BTActivity me = this;

        // Create and show the dialog
        splashDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        // 去掉titleBar以全屏显示
        if ((this.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
            splashDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        splashDialog.setContentView(splashLayout);
        splashDialog.setCancelable(false);
        splashDialog.show();

        // 定时隐藏
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                // Dismisses only if the splash is still showing, so an earlier dismissal does no
                // harm, and then clears the field.
                if (me.splashDialog != null && me.splashDialog.isShowing()) {
                    me.splashDialog.dismiss();
                    me.splashDialog = null;
                }
            }
        }, time);
    }

    //获取共享变量值
    public Object getRuntimeVariable(String key, Object defaultVal){
        // containsKey makes a key stored with null return null rather than defaultVal.
        if(this.runtimeVariable.containsKey(key)){
            return this.runtimeVariable.get(key);
        }
        return defaultVal;
    }
    //设置共享变量值
    public void setRuntimeVariable(String key, Object val){
        this.runtimeVariable.put(key, val);
    }

    public void startSpinner(String title, String message) {
        // Only one spinner exists at a time, since any previous one is dismissed first. The new
        // one is indeterminate and cancelable, and cancelling clears the field.
        if(this.spinnerDialog != null){
            this.spinnerDialog.dismiss();
            this.spinnerDialog = null;
        }
        final BTActivity me = this;
        this.spinnerDialog = ProgressDialog.show(this, title , message, true, true, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                me.spinnerDialog = null;
            }
        });
    }

    public void stopSpinner() {
        // A spinner that was cancelled or never started is left alone.
        if(this.spinnerDialog != null && this.spinnerDialog.isShowing()){
            this.spinnerDialog.dismiss();
            this.spinnerDialog = null;
        }
    }
}
