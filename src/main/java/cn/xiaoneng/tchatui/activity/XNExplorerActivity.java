/*
 * Shows a web page in a WebView, loading the URL passed in the "urlintextmsg" intent extra, with
 * JavaScript, zoom and DOM storage turned on. Links with http or https addresses keep loading
 * inside the same WebView, the two arrow icons step through its history, and the back bar closes
 * the activity.
 */
package cn.xiaoneng.tchatui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.xiaoneng.R;

public class XNExplorerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xn_activity_explorer);
        // Passed to loadUrl as it is, with no check.
        String explorerUrl = getIntent().getStringExtra("urlintextmsg");
        webView = (WebView) findViewById(R.id.wv_xn_explorer);
        backLayout = (RelativeLayout) findViewById(R.id.rl_explorer_back);
        backButton = (ImageView) findViewById(R.id.iv_explorer_back2);
        forwardButton = (ImageView) findViewById(R.id.iv_explorer_go2);
        WebSettings webSettings = webView.getSettings();
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setUseWideViewPort(true);
        // Off: a link to a new window opens in this one, as no chrome client makes windows.
        webSettings.setSupportMultipleWindows(false);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webView.loadUrl(explorerUrl);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // http and https links load in this WebView and are reported as handled; any other
                // scheme, or a null url, falls back to the default WebViewClient handling.
                if (url != null && (url.startsWith("http:") || url.startsWith("https:"))) {
                    view.loadUrl(url);
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                XNExplorerActivity.this.finish();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps through the WebView's own page history, not the activity stack.
                webView.goBack();
            }
        });
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.goForward();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Passes every key straight to the activity, so the Back key closes the page instead of
        // stepping back through web history.
        return super.onKeyDown(keyCode, event);
    }
    private WebView webView;
    private RelativeLayout backLayout;
    private ImageView backButton;
    private ImageView forwardButton;
}
