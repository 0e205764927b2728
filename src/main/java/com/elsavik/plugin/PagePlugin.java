/*
 * Keeps a stack of WebView pages inside BTActivity for the JavaScript side. Loading a page pushes
 * a new WebView, going back pops one with a slide animation, and the other actions refresh or
 * query the page on top. All methods share the activity's pageStack, root view and appView field.
 * loadPage pushes on the UI thread after creating the view, while loadBack pops on the calling
 * thread before posting its view work. loadBack finishes the activity once at most one page
 * remains.
 */
package com.elsavik.plugin;

import android.view.View;
import android.view.animation.Animation;

import com.elsavik.core.AnimationManager;
import com.elsavik.core.AnimationType;
import com.elsavik.core.BTActivity;
import com.elsavik.core.PageInfo;
import com.elsavik.core.PairAnimation;

import java.util.UUID;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PagePlugin extends CordovaPlugin {

    private BTActivity activity =  null;
    private String TAG = PagePlugin.class.getName();

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        // The cordova interface object itself is cast, so it must be a BTActivity or this line
        // throws ClassCastException.
        activity = (BTActivity)this.cordova;
        if(action.equals("loadUrl")){
            loadPage(args);
        } else if ( action.equals("getPageParams") ){
            getPageParams(callbackContext);
        } else if ( action.equals("back") ){
            loadBack(args);
        } else if ( action.equals("refresh") ){
            refreshPage();
        } else if ( action.equals("getCurrentUri")){
            getUri(callbackContext);
        }
        // Returns true for every action, including names not matched above; loadUrl, back and
        // refresh send no callback.
        return true;
    }

    private  void loadPage(JSONArray args){
        try {
            JSONObject params = args.getJSONObject(0);
            String url = params.getString("url");
            final JSONObject data = params.optJSONObject("params");

            // A fresh UUID makes every URL distinct. For example "a.html" becomes
            // "a.html?randomId=<uuid>" and "a.html?x=1" becomes "a.html?x=1&randomId=<uuid>". The
            // id is also stored with the page.
            final String randomId = UUID.randomUUID().toString();
            if(url.indexOf("?")>0){
                url = url + "&randomId="+randomId;
            } else {
                url = url + "?randomId="+randomId;
            }
            final  String realUrl = url;

            // Any value that is not the name of an AnimationType constant, including a missing
            // key, falls back to "left".
            String slideType = params.optString("slideType");
            try {
                AnimationType.valueOf(slideType);
            } catch ( Exception e ) {
                slideType = "left";
            }
            final String realSlideType = slideType;

            // Creating the WebView and adding it to the layout must happen on the UI thread, and
            // the page is pushed there too, so pageStack grows only after the view exists.
            this.cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CordovaWebView webView = activity.createWebView();
                    activity.root.addView(webView);
                    webView.loadUrl(realUrl);
                    activity.pageStack.add(new PageInfo(webView,realUrl,data,randomId,realSlideType));
                    activity.isFirstWebview=false;
                }
            });
        } catch ( JSONException e ){
            e.printStackTrace();
        }

    }

    private void loadBack(final JSONArray args){
        // Does nothing once the activity is finishing, so repeated back calls cannot finish it
        // twice.
        if(activity.isFinishing()){
            return;
        }
        // With one page left, its WebView is destroyed and the activity closes; with an empty
        // stack the activity just closes.
        if ( activity.pageStack.size() <= 1) {
            if(activity.pageStack.size()==1) {
                PageInfo currentPageInfo = activity.pageStack.pop();
                final CordovaWebView currWebView = currentPageInfo.getWebView();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        currWebView.destroy();
                    }
                });
            }
            activity.getActivity().finish();
        } else {
            // The top page is popped now but stays on screen until the out animation ends; the new
            // top, prevWebView, is only read and stays on the stack.
            final PageInfo currentPageInfo = activity.pageStack.pop();
            final CordovaWebView currentWebView = currentPageInfo.getWebView();
            final PageInfo prevPageInfo = activity.pageStack.lastElement();
            final CordovaWebView prevWebView = prevPageInfo.getWebView();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String slideType = currentPageInfo.getSlideType();
                    slideType = AnimationManager.getOptSlideType(slideType);
                    // The animation pair is chosen from the slide type saved when the closing page
                    // was pushed.
                    PairAnimation pairAnimation = AnimationManager.getPairAnimation(activity, AnimationType.valueOf(slideType), true);
                    Animation inAnimation = pairAnimation.getInAnimation();
                    Animation outAnimation = pairAnimation.getOutAnimation();

                    inAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }
                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // When the in animation ends, the view held in activity.appView is
                            // hidden, and prevWebView then becomes the appView.
                            activity.appView.setVisibility(View.GONE);
                            prevWebView.setVisibility(View.VISIBLE);
                            prevWebView.setFocusable(true);
                            prevWebView.requestFocus();

                            activity.appView = prevWebView;
                            try {
                                // Index 0 is a script to run in the returned page. A blank string
                                // skips it, and a missing index throws and is only logged. After
                                // the script runs, window.callbackWakeUp is set to a random
                                // number.
                                String script = args.getString(0);
                                if (!script.trim().equals("")) {
                                    activity.appView.sendJavascript(script);
                                    activity.appView.sendJavascript("window.callbackWakeUp=" + Math.random());
                                }
                            }  catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    // Both animations start in the same UI-thread pass, so the two pages slide at
                    // the same time.
                    prevWebView.startAnimation(inAnimation);

                    outAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // 在UI线程移除并销毁当前WebView
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    activity.root.removeView(currentWebView);
                                    currentWebView.removeAllViews();
                                    currentWebView.destroy();
                                }
                            });
                        }
                    });
                    // activity.appView still holds the closing page here, because the in listener
                    // that reassigns it has not run yet.
                    activity.appView.startAnimation(outAnimation);
                }
            });
        }
    }

    private void getPageParams(final CallbackContext cc){
        activity = (BTActivity)this.cordova;
        // lastElement throws NoSuchElementException on an empty stack; a page without params
        // yields an empty JSON object.
        PageInfo currentPage = activity.pageStack.lastElement();
        if( currentPage.getParams() != null ){
            cc.success(currentPage.getParams());
        } else {
            cc.success(new JSONObject());
        }
    }

    private void  refreshPage(){
        activity = (BTActivity)this.cordova;
        // The isRefresh message is posted on the calling thread before the reload is queued on the
        // UI thread.
        activity.appView.postMessage("isRefresh",true);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.appView.reload();
            }
        });
    }



    private void getUri(final CallbackContext cc){
        activity = (BTActivity)this.cordova ;
        // getUrl is read on the UI thread, so the callback is sent from there as well.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cc.success(activity.appView.getUrl());
            }
        });
    }
}
