/*
 * Hosts a stack of TouchFragment pages inside one FrameLayout, with the first page's URL and
 * params taken from the launching Intent. onCreate builds the layout and reads the Intent, then
 * adds the first fragment. createFragment and popFragmentStack keep the FragmentManager back stack
 * in step with fragmentStack and currentFragment. Back-key, key, activity-result and permission
 * callbacks all go to currentFragment, so they rely on onCreate having set it.
 * setScreenOrientation maps three strings to orientation requests.
 */
package com.quaviro.touch;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import org.apache.cordova.api.LOG;

public class BaseActivity extends AppCompatActivity {
  String launchUrl = "";
  String launchParams = "";
  /**
   * Used both as the id of the root FrameLayout and as the container id that every fragment
   * transaction targets.
   */
  int rootViewId = 0x321;
  public Map<String, Object> runtimeVariable;
  public TouchFragment currentFragment;
  /**
   * Mirrors the FragmentManager back stack, with the launch page at the bottom; popFragmentStack
   * never drops it below one entry.
   */
  public Stack<TouchFragment> fragmentStack;
  FragmentManager fragmentManager;
  FragmentTransaction fragmentTransaction;
  FrameLayout root;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setLayout();
    fragmentManager = getSupportFragmentManager();
    fragmentStack = new Stack<TouchFragment>();
    runtimeVariable = new HashMap<String, Object>();
    // Must run before the first fragment is built so that the Intent's url and params reach it;
    // otherwise the empty-string defaults are used.
    initPageData();
    TouchFragment fragment = new TouchFragment();
    fragment.setPageUrl(launchUrl);
    fragment.setPageParams(launchParams);
    // The first page is added rather than replaced, since root is still empty here.
    createFragment(fragment, false);
  }

  //关于布局
  private void setLayout() {
    RelativeLayout parentLayout = new RelativeLayout(this);
    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    root = new FrameLayout(this);
    root.setId(rootViewId);
    root.setLayoutParams(lp);
    parentLayout.addView(root);
    setContentView(parentLayout, lp);
    //首次加入更多子布局
    View view = attachExtraView(parentLayout);
    if (view != null) {
      parentLayout.addView(view);
    }
  }

  //初始化页面数据
  public void initPageData() {
    Intent intent = getIntent();
    // An extra only overrides when present, so a missing key keeps the earlier value, including
    // one set through setLaunchUrl before onCreate.
    if (intent.getStringExtra("url") != null) {
      launchUrl = intent.getStringExtra("url");
    }
    if (intent.getStringExtra("params") != null) {
      launchParams = intent.getStringExtra("params");
    }
  }

  public View attachExtraView(View p) {
    return null;
  }

  //添加新的Fragment
  public void createFragment(TouchFragment fragment, Boolean remove) {
    fragmentTransaction = fragmentManager.beginTransaction();
    // With remove true the new page replaces whatever is in root; with false it is stacked on top.
    // Both are recorded on the back stack so that popBackStack can undo them.
    if (remove) {
      fragmentTransaction.replace(rootViewId, fragment);
    } else {
      fragmentTransaction.add(rootViewId, fragment);
    }
    fragmentTransaction.addToBackStack(null);
    fragmentTransaction.commit();
    // commit() is asynchronous, so currentFragment can point at a fragment whose view does not
    // exist yet; dispatchKeyEvent checks getView() for null.
    currentFragment = fragment;
    fragmentStack.push(fragment);
    LOG.d("fragment stack:", fragmentStack.size() + "");
  }

  //退栈
  public void popFragmentStack(Object callBack) {
    // With only the launch page left nothing is popped and callBack is not sent.
    if (fragmentStack.size() <= 1) {
      return;
    }
    fragmentManager.popBackStack();
    if (!fragmentStack.empty()) {
      //这里可能对fragment栈有一定影响
      fragmentStack.pop();
      currentFragment = fragmentStack.peek();
    }
    //javascript 回传调用 退栈需要回传的函数
    if (callBack instanceof String && !callBack.toString().isEmpty()) {
      currentFragment.cordovaView.appView.sendJavascript(callBack.toString());
    }
    LOG.d("fragment stack:", fragmentStack.size() + "");
  }

  //设置启动地址
  public void setLaunchUrl(String url) {
    this.launchUrl = url;
  }

  public TouchFragment getCurrentFragment() {
    return currentFragment;
  }

  public Stack<TouchFragment> getFragmentStack() {
    return fragmentStack;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      sendJSEvent("AndroidBack");
      // On the last page the key is left unconsumed by returning false; AndroidBack has already
      // been sent to the page in either case.
      if (fragmentManager.getBackStackEntryCount() == 1) {
        //最后一页
        return false;
      }
      //退栈并同步fragmentStack
      popFragmentStack(null);
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  protected void sendJSEvent(String eventType) {
    // Builds a script that creates a bubbling, cancelable DOM event named eventType and dispatches
    // it on document.
    String fire = "var eventNew = document.createEvent(\"HTMLEvents\");\neventNew.initEvent(\"" + eventType + "\", true, true);\ndocument.dispatchEvent(eventNew);";
    currentFragment.cordovaView.appView.sendJavascript(fire);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // The fragment sees the result before the activity's own handling.
    currentFragment.onActivityResult(requestCode, resultCode, intent);
    super.onActivityResult(requestCode, resultCode, intent);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    currentFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  //由于Key事件只出现在Activity因此 在这里处理focus问题
  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // Focus is moved to the page view so that it gets the key first; if the view does not consume
    // the key, normal activity handling, including onKeyDown, runs.
    if (currentFragment.getView() != null) {
      if (!currentFragment.getView().hasFocus()) {
        currentFragment.getView().requestFocus();
      }
      boolean result = currentFragment.getView().dispatchKeyEvent(event);
      return !result ? super.dispatchKeyEvent(event) : result;
    }
    return super.dispatchKeyEvent(event);
  }

  //设置屏幕方向
  public void setScreenOrientation(String type) {
    // Any other string leaves the orientation unchanged.
    switch (type) {
      case "portrait":
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        break;
      case "landscape":
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        break;
      case "any":
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        break;
    }
  }

}
