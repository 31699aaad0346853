/*
 * Shows the page named by the launching intent's data in a full-screen WebView with JavaScript
 * enabled, keeps followed links inside the same view, and maps the back key to the page history.
 */
package com.zentetor.monarch.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class SimpleWebActivity extends Activity {
    private WebView webView;


    @SuppressLint({"SetJavaScriptEnabled"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature must come before setContentView, which is called last.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.webView = new WebView(this);
        this.webView.getSettings().setJavaScriptEnabled(true);
        // The intent must carry data; its string form is the first URL loaded.
        this.webView.loadUrl(getIntent().getData().toString());
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        setContentView(this.webView);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes to the previous page while the history has one; other keys, and Back on the
        // first page, get the default handling.
        if (keyCode != KeyEvent.KEYCODE_BACK || !this.webView.canGoBack()) {
            return super.onKeyDown(keyCode, event);
        }
        this.webView.goBack();
        return true;
    }
}
