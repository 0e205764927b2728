/*
 * Shows one page in a CordovaTouchView, which is created in onCreate and loaded with pageUrl when
 * the fragment's view is created. Lifecycle, activity-result and permission callbacks are passed
 * on to that view. The URL and params are meant to be set before the fragment is committed, as
 * BaseActivity does. A load error shows a dialog whose button finishes the hosting activity. Enter
 * and exit transitions play slide animations lasting animationDuration milliseconds.
 */
package com.quaviro.touch;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import com.labo.kaji.fragmentanimations.MoveAnimation;

import org.apache.cordova.api.LOG;

public class TouchFragment extends Fragment {
    public CordovaTouchView cordovaView;
    /**
     * Read only when the view is created, so changing it afterwards does not load a new page.
     */
    String pageUrl = "";
    String pageParams = "";
    String TAG = getClass().toString();
    /**
     * Milliseconds, used for both the enter slide and the exit slide.
     */
    long animationDuration = 800;

    public void setPageUrl(String pageUrl) {
        this.pageUrl = pageUrl;
    }

    public String getPageUrl() {
        return pageUrl;
    }

    public void setPageParams(String pageParams) {
        this.pageParams = pageParams;
    }

    public String getPageParams() {
        return pageParams;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built here with the activity as context, so it already exists before onCreateView and
        // before any forwarded lifecycle call.
        cordovaView = new CordovaTouchView(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initView runs on every onCreateView call, registering the listener and loading pageUrl
        // each time.
        initView();
        return cordovaView;
    }

    private void initView() {
        cordovaView.initCordova(getActivity());
        cordovaView.setOnReceivedPageListener(new CordovaTouchView.OnReceivedPageListener() {
            @Override
            public void onReceivedError(int errorCode, String description, String failingUrl) {
                LOG.e("onReceivedError", "errorCode:" + errorCode + "     description:" + description + "     failingUrl:" + failingUrl);
                // The dialog shows the error description; confirming it finishes the whole
                // activity, not just this page.
                AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle("提示").setMessage(description).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().finish();
                    }
                }).create();
                dialog.show();

            }

            @Override
            public void onPageStarted(Object url) {
                LOG.d("onPageStarted", url.toString());
            }

            @Override
            public void onPageFinished(Object url) {
                LOG.d("onPageFinished", url.toString());
            }
        });
        // Loading starts only after the listener is set, so the start, finish and error events of
        // this load are all reported.
        cordovaView.loadUrl(getPageUrl());
    }

    public void refresh() {
        // Reloads whatever the webview currently shows, which is not necessarily pageUrl.
        cordovaView.getWebview().reload();
    }

    @Override
    public void onPause() {
        // In each lifecycle method the view is notified before the fragment's own super call.
        cordovaView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        cordovaView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onStart() {
        cordovaView.onStart();
        super.onStart();
    }

    @Override
    public void onStop() {
        cordovaView.onStop();
        super.onStop();
    }

    @Override
    public void onResume() {
        cordovaView.onResume();
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        cordovaView.onActivityResult(requestCode, resultCode, intent);
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // transit and nextAnim are ignored, so every transaction slides LEFT on enter and RIGHT on
        // exit.
        if (enter) {
            return MoveAnimation.create(MoveAnimation.LEFT, enter, animationDuration);
        } else {
            return MoveAnimation.create(MoveAnimation.RIGHT, enter, animationDuration);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results go only to cordovaView, and the base implementation is not called.
        cordovaView.onRequestPermissionResult(requestCode, permissions, grantResults);
    }
}
