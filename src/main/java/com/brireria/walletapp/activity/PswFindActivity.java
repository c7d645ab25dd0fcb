/*
 * Shows the password-recovery web page inside a WebView and hides the progress bar once a page
 * finishes loading. Link clicks are kept inside the same view, and the back key walks the page
 * history before leaving the activity.
 */
package com.brireria.walletapp.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.brireria.walletapp.GEMApplication;
import com.brireria.walletapp.R;

import java.util.HashMap;
import java.util.Map;

/**
 * View by webView
 *
 */
public class PswFindActivity extends BaseActivity {

    WebView webView;
    ProgressBar progressBar1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_find);
        initView();
    }

    private void initView() {
        progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
        webView = (WebView) findViewById(R.id.webView);
        Map<String, String> extraHeaders = new HashMap<String, String>();
        extraHeaders.put("Authorization", "Bearer " + GEMApplication.getInstance().getAccessToken());
        webView.loadUrl("https://i.acmeapi.example/Account/ForgotPassword");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The bar is only ever hidden here and never shown again, so it covers just the
                // first load.
                progressBar1.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL in this view and returning true keeps navigation inside the app,
                // so the user never leaves for an external browser and back can retrace the pages.
                view.loadUrl(url);
                return true;
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event is intercepted, and only while the page has history to go back
        // to. Held-key repeats and a back on the first page fall through to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0 && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
