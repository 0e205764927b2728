/*
 * Debug front end built on BTActivity. It shows a three-second splash, loads the bundled start
 * page from the asset www folder, and floats a draggable button whose popup menu reloads that
 * page, refreshes the current one, scans a QR code or takes a typed address. Scanned and typed
 * addresses are loaded into the same web view only when they start with "http", and the last typed
 * one is stored in shared preferences under DEBUG_URL to fill in the next prompt.
 */
package com.quaviro.touch;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;
import com.elsavik.core.BTActivity;
import com.elsavik.core.DragView;
import com.elsavik.plugin.scanner.BTCaptureActivity;
import com.elsavik.utils.SharedPreferencesUtils;
import com.uuzuche.lib_zxing.activity.ZXingLibrary;

import java.util.List;

public class DebugActivity extends BTActivity {

    /**
     * Asset URL of the bundled start page, reused by the demo menu item.
     */
    String startPage;
    int REQUEST_CODE = 17;
    final static String INPUT_URL_KEY = "DEBUG_URL";
    String inputUrl = "";

    final static int MENU_DEMO = 1;
    final static int MENU_REFRESH = 2;
    final static int MENU_SCAN = 3;
    final static int MENU_INPUT = 4;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide(); // 隐藏标题栏

        startPage = "file:///android_asset/www/" + BuildConfig.StartPage;
        // loadUrl creates the web view and sets the content view, so initDebug must come after it
        // for root to be on screen.
        loadUrl(startPage, null);

        // 二维码初始化
        ZXingLibrary.initDisplayOpinion(this);

        // 初始化调试按钮
        initDebug();
    }

    public void launchSetting() {
        super.launchSetting();
        // Must be set before showSplashScreen reads it. super.onCreate runs this method, so the
        // splash appears before the start page loads.
        splashscreen = R.mipmap.splash;
        showSplashScreen(3000);
    }

    /**
     * 初始化调试按钮
     */
    private void initDebug(){
        DragView debugView = new DragView(this);
        // Not focusable, so it does not take focus from the web view.
        debugView.setFocusable(false);
        debugView.setImageDrawable(getResources().getDrawable(
                R.mipmap.debug));
        debugView.setOnClickListener(new DragView.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 创建Popup Menu
                PopupMenu popup = new PopupMenu(getActivity(), debugView);
                popup.getMenu().add(Menu.NONE, MENU_DEMO, 1, "示例页面");
                popup.getMenu().add(Menu.NONE, MENU_REFRESH, 2, "刷新页面");
                popup.getMenu().add(Menu.NONE, MENU_SCAN, 3, "扫描二维码");
                popup.getMenu().add(Menu.NONE, MENU_INPUT, 4, "输入地址");
                // 设置item的选中事件
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        int itemId = item.getItemId();
                        switch (itemId) {
                            case MENU_DEMO:// 示例页面
                                loadUrl(startPage, null);
                                break;
                            case MENU_REFRESH:// 刷新页面
                                // Marks the reload so the following onPageFinished only clears the
                                // flag instead of switching pages.
                                isRefresh = true;
                                appView.reload();
                                break;
                            case MENU_SCAN:// 扫描二维码
                                scanCode();
                                break;
                            case MENU_INPUT:// 输入地址
                                inputAddress();
                                break;
                            default:
                                break;
                        }
                        return true;
                    }
                });
                popup.show();
            }
        });
        // Added to root after the web view, so it is drawn on top of it.
        root.addView(debugView);
    }

    /**
     * 扫码
     */
    public void scanCode(){
        // 请求权限
        Acp.getInstance(this).request(new AcpOptions.Builder().setPermissions(
                Manifest.permission.CAMERA).build(), new AcpListener() {
            @Override
            public void onGranted() {
                Intent intent = new Intent(DebugActivity.this, BTCaptureActivity.class);
                // The two-argument overload leaves activityResultCallback untouched, and the
                // result comes back to onActivityResult below with REQUEST_CODE.
                startActivityForResult(intent, REQUEST_CODE);
            }
            @Override
            public void onDenied(List<String> permissions) {
                Toast.makeText(getActivity(), "用户拒绝授权", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 输入地址
     */
    public void inputAddress(){
        final EditText et = new EditText(this);
        // Fills the field with the last address accepted by the OK button.
        inputUrl = SharedPreferencesUtils.getStringSetting(getActivity(), INPUT_URL_KEY,"");
        if(inputUrl !=""){
            et.setText(inputUrl);
        }
        new AlertDialog.Builder(this).setTitle("请输入调试地址")
            .setView(et)
            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialogInterface, int i) {
                    inputUrl = et.getText().toString();
                    // Any text starting with "http", including "https", is loaded and saved;
                    // anything else closes the dialog with no effect.
                    if(inputUrl.startsWith("http")){
                        loadUrl(inputUrl, null);
                        SharedPreferencesUtils.setStringSetting(getActivity(), INPUT_URL_KEY,inputUrl);
                    }
                }
            })
            .setNegativeButton("取消", null)
            .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only scanner results are handled here; every other request code goes straight to super.
        if (requestCode == REQUEST_CODE) {
            //处理扫描结果（在界面上显示）
            if (resultCode == RESULT_OK && data != null) {
                Bundle bundle = data.getExtras();
                if(bundle == null){
                    return;
                }
                // result_type: 1 成功, 2 失败
                if (bundle.getInt("result_type") == 1) {
                    String result = bundle.getString("result_string");
                    // As with typed input, only results starting with "http" are loaded, and other
                    // text is ignored.
                    if(result.startsWith("http")){
                        loadUrl(result, null);
                    }
                } else if (bundle.getInt("result_type") == 2) {
                    Toast.makeText(this, "解析二维码失败", Toast.LENGTH_LONG).show();
                }
            }
        }
        // super also runs for scanner results, so BTActivity's file-chooser and plugin callbacks
        // still see them.
        super.onActivityResult(requestCode, resultCode, data);
    }

}
