package com.evvelia.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.*;
import android.webkit.*;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
    private ActivityController<MainActivity> controller;
    private WebView wv;

    private void start(Intent intent) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        wv = controller.get().getBridge().getWebView();
    }

    private String url() {
        ShadowLooper.idleMainLooper();
        return shadowOf(wv).getLastLoadedUrl();
    }

    @Test
    public void launcherIntentShowsTheSiteInsideTheSwipeLayout() {
        start(pm.getLaunchIntentForPackage("com.evvelia.app"));
        assertEquals("https://videoapp.example", url());
        assertTrue(wv.getParent() instanceof SwipeRefreshLayout);
        WebSettings s = wv.getSettings();
        assertFalse(s.getMediaPlaybackRequiresUserGesture());
        assertTrue(s.getDomStorageEnabled() && s.getJavaScriptCanOpenWindowsAutomatically());
    }
}
