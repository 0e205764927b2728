/*
 * Holds one page's web view, URL, JSON parameters, opening mode and id; the constructor sets all
 * five and each setter replaces one with no checks, so any of them may be null.
 */
package com.elsavik.core;

import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;

public class PageInfo {

	private CordovaWebView webView;
	/**
	 * 页面url
	 */
	private String url;
	/**
	 * 页面参数
	 */
	private JSONObject params;
	/**
	 * 页面打开模式
	 */
	private String slideType;
	/**
	 * 唯一标示
	 */
	private String randomId;

	/**
	 * randomId comes before slideType here, unlike the field order, and both are Strings, so
	 * swapped arguments still compile.
	 */
	public PageInfo(CordovaWebView webView, String url, JSONObject params, String randomId, String slideType) {
		this.url = url;
		this.webView = webView;
		this.params = params;
		this.randomId = randomId;
		this.slideType = slideType;
	}

	public CordovaWebView getWebView() {
		return webView;
	}

	public void setWebView(CordovaWebView webView) {
		this.webView = webView;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public JSONObject getParams() {
		return params;
	}

	public void setParams(JSONObject params) {
		this.params = params;
	}

	public String getSlideType() {
		return slideType;
	}

	public void setSlideType(String slideType) {
		this.slideType = slideType;
	}

	public String getRandomId() {
		return randomId;
	}

	public void setRandomId(String randomId) {
		this.randomId = randomId;
	}
}
