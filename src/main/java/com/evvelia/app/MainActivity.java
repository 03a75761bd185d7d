package com.evvelia.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Patterns;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.getcapacitor.BridgeActivity;

import java.util.regex.Matcher;

public class MainActivity extends BridgeActivity {
    private SwipeRefreshLayout swipe;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView wv = getBridge().getWebView();

        // WebView setup — allow media autoplay, DOM storage and script-opened windows
        WebSettings settings = wv.getSettings();
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        // Wrap the WebView in swipe-to-refresh, sitting exactly where Capacitor put it.
        ViewGroup parent = (ViewGroup) wv.getParent();
        int idx = parent.indexOfChild(wv);
        ViewGroup.LayoutParams lp = wv.getLayoutParams();
        // A view that still has a parent can't be added to another, so the WebView is detached
        // first.
        parent.removeView(wv);
        swipe = new SwipeRefreshLayout(this);
        swipe.addView(wv, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Reusing the old index and layout params puts the wrapper in the WebView's former slot.
        parent.addView(swipe, idx, lp);

        swipe.setColorSchemeColors(0xFF7C3AED, 0xFFEC4899);
        // Pull-to-refresh only at the top of the page, so it never gets hijacked mid-scroll.
        swipe.setOnChildScrollUpCallback((parentView, child) -> {
            String url = wv.getUrl();
            // Video / shorts pages never trigger a refresh — leave pull gestures to the page.
            if (url != null && (url.contains("/shorts") || url.contains("/watch"))) return true;
            return wv.getScrollY() > 0;
        });
        swipe.setOnRefreshListener(() -> {
            // Reload the real site — but if we were showing the offline page, try again from home.
            String url = wv.getUrl();
            if (url == null || url.startsWith("file:") || url.contains("offline.html")) {
                wv.loadUrl("https://videoapp.example/");
            } else {
                wv.reload();
            }
            // The spinner stops after a fixed 1200 ms, whether or not the page has finished
            // loading.
            wv.postDelayed(() -> swipe.setRefreshing(false), 1200);
        });

        // Android back button = browser back (send the app to the background when there is no history)
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (wv.canGoBack()) wv.goBack();
                else moveTaskToBack(true);
            }
        });

        // Deep links + shares arriving on a cold start
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * Turns an incoming intent into a URL and loads it in the WebView:
     *  • ACTION_VIEW with data (deep link) — the data URI, when it is an http(s) link to the site
     *  • ACTION_SEND text — the first link to the site in it, or else a site search for the text
     * Everything else is ignored.
     */
    private void handleIntent(Intent intent) {
        if (intent == null || getBridge() == null) return;
        String url = null;

        if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            Uri data = intent.getData();
            String scheme = data.getScheme();
            String host = data.getHost() == null ? "" : data.getHost();
            if (("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme)) && isSiteHost(host)) {
                url = data.toString();
            }
        } else if (Intent.ACTION_SEND.equals(intent.getAction())) {
            String text = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (text != null) {
                // dig the first link to the site out of the share text
                Matcher m = Patterns.WEB_URL.matcher(text);
                while (m.find()) {
                    String found = m.group();
                    String full = found.startsWith("http") ? found : "https://" + found;
                    Uri u = Uri.parse(full);
                    String host = u.getHost() == null ? "" : u.getHost();
                    if (isSiteHost(host)) { url = full; break; }
                }
                if (url == null) {
                    // no link to the site in the share — fall back to a site search for the shared text
                    url = "https://videoapp.example/results?q=" + Uri.encode(text);
                }
            }
        }

        if (url != null) {
            final String target = url.replace("://www.videoapp.example", "://videoapp.example");
            // Posted so the load runs on the WebView's thread after the current callback returns.
            getBridge().getWebView().post(() -> getBridge().getWebView().loadUrl(target));
        }
    }

    private static boolean isSiteHost(String host) {
        // Only these two exact hosts match; any other subdomain is rejected.
        return host.equals("videoapp.example") || host.equals("www.videoapp.example");
    }
}
