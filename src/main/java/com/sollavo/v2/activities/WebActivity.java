/*
 * Shows in a WebView the URL carried by an intent from getWebActivityIntent. The same intent's
 * extras decide whether landscape is allowed, what the toolbar title is, and whether the drawer's
 * menu button shows. onCreate locks the screen to portrait unless the landscape extra is true. The
 * title and menu-button extras are read again on each call of the overridden hooks.
 */
package com.sollavo.v2.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.nobexinc.v2.rc.R;

/**
 * Shows a web page (a post's link, a SoundCloud page, a preroll's click URL) inside the app.
 */
public class WebActivity extends DrawerBaseActivity {

    /**
     * These keys are shared by getWebActivityIntent, which writes the extras, and by onCreate and
     * the hooks, which read them.
     */
    protected static final String URL_KEY = "com.sollavo.kiss.WebActivity.WEB_URL_KEY";
    protected static final String TITLE_KEY = "com.sollavo.kiss.WebActivity.WEB_TITLE_KEY";
    protected static final String ALLOW_LANDSCAPE_KEY = "com.sollavo.kiss.WebActivity.ALLOW_LANDSCAPE_KEY";
    protected static final String SHOW_MENU_BUTTON_KEY = "com.sollavo.kiss.WebActivity.SHOW_MENU_BUTTON_KEY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra reads as false, so an intent built without it locks the screen to
        // portrait.
        if (!getIntent().getBooleanExtra(ALLOW_LANDSCAPE_KEY, false)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.web_activity);
        WebView webView = (WebView) findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links open in this view rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra(URL_KEY));
    }

    public static Intent getWebActivityIntent(Context context, String url, String title,
                                              boolean allowsLandscape, boolean showMenuButton, boolean enableBanners) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra(URL_KEY, url);
        intent.putExtra(ALLOW_LANDSCAPE_KEY, allowsLandscape);
        intent.putExtra(SHOW_MENU_BUTTON_KEY, showMenuButton);
        // Without a title no extra is written, and getToolbarTitle then returns null.
        if (title != null) intent.putExtra(TITLE_KEY, title);
        intent.putExtra("KissBaseActivity.Enable_Banners_Key", enableBanners);
        return intent;
    }

    @Override
    protected String getToolbarTitle() {
        return getIntent().getStringExtra(TITLE_KEY);
    }

    // The menu button is the drawer's.
    @Override
    protected boolean isMainScreen() {
        // Defaults to false when the extra is absent, which hides the drawer's menu button.
        return getIntent().getBooleanExtra(SHOW_MENU_BUTTON_KEY, false);
    }
}
