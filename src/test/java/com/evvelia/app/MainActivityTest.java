/*
 * Robolectric tests drive MainActivity through launcher, deep-link, share, back and
 * pull-to-refresh paths, then check the URL its WebView last loaded. Each test calls start first,
 * which builds the activity through setup; later intents go through arrive, which delivers them as
 * new intents to the running activity. url idles the main looper before reading the shadow's last
 * loaded URL, so posted loads are counted. assertRoutedToApp resolves an intent against the
 * manifest filters without starting anything.
 */
package com.evvelia.app;

import static android.content.Intent.*;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.*;
import android.net.Uri;
import android.webkit.*;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import java.lang.reflect.Proxy;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String SITE = "https://videoapp.example";
    private final PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
    private ActivityController<MainActivity> controller;
    private WebView wv;

    private void start(Intent intent) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        webView.versionName = "120.0.0.0";
        // The WebView package is registered before the activity is built, so any lookup of it
        // during creation finds this info.
        ShadowWebView.setCurrentWebViewPackage(webView);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        wv = controller.get().getBridge().getWebView();
    }

    private String url() {
        // Idling first lets loads posted to the main looper run before the last URL is read.
        ShadowLooper.idleMainLooper();
        return shadowOf(wv).getLastLoadedUrl();
    }

    private String arrive(Intent intent) {
        controller.newIntent(intent);
        return url();
    }

    private static Intent view(String url) {
        return new Intent(ACTION_VIEW, Uri.parse(url)).addCategory(CATEGORY_BROWSABLE);
    }

    private static Intent share(String text) {
        return new Intent(ACTION_SEND).setType("text/plain").putExtra(EXTRA_TEXT, text);
    }

    private void assertRoutedToApp(Intent intent) {
        assertEquals(MainActivity.class.getName(), pm.resolveActivity(intent, 0).activityInfo.name);
    }

    @Test
    public void launcherIntentShowsTheSiteInsideTheSwipeLayout() {
        start(pm.getLaunchIntentForPackage("com.evvelia.app"));
        assertEquals(SITE, url());
        assertTrue(wv.getParent() instanceof SwipeRefreshLayout);
        WebSettings s = wv.getSettings();
        assertFalse(s.getMediaPlaybackRequiresUserGesture());
        assertTrue(s.getDomStorageEnabled() && s.getJavaScriptCanOpenWindowsAutomatically());
    }

    @Test
    public void pullReloadsOrLeavesTheOfflinePageAndStopsAfter1200ms() {
        start(null);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) wv.getParent();
        // The listener has no public getter, so it is read from the private field and called
        // directly to act as a pull.
        SwipeRefreshLayout.OnRefreshListener pull = ReflectionHelpers.getField(swipe, "mListener");
        swipe.setRefreshing(true);
        pull.onRefresh();
        assertEquals(1, shadowOf(wv).getReloadInvocations());
        // Refreshing must still be on at 1199 ms and off one millisecond later, which pins the
        // stop delay at 1200 ms.
        ShadowLooper.idleMainLooper(1199, MILLISECONDS);
        assertTrue(swipe.isRefreshing());
        ShadowLooper.idleMainLooper(1, MILLISECONDS);
        assertFalse(swipe.isRefreshing());
        // From the offline page a pull is expected to load the site root, SITE plus "/", instead
        // of reloading.
        wv.loadUrl("https://localhost/offline.html");
        pull.onRefresh();
        assertEquals(SITE + "/", url());
        // Only a normal page at scroll 0 allows pulling; watch and shorts pages report scrollable
        // even at the top.
        assertFalse(swipe.canChildScrollUp());
        wv.setScrollY(5);
        assertTrue(swipe.canChildScrollUp());
        wv.setScrollY(0);
        wv.loadUrl(SITE + "/watch?v=1");
        assertTrue(swipe.canChildScrollUp());
        wv.loadUrl(SITE + "/shorts/1");
        assertTrue(swipe.canChildScrollUp());
    }

    @Test
    public void backGoesBackInHistoryElseToTheBackground() {
        start(null);
        shadowOf(wv).setCanGoBack(true);
        controller.get().onBackPressed();
        assertEquals(1, shadowOf(wv).getGoBackInvocations());
        shadowOf(wv).setCanGoBack(false);
        controller.get().onBackPressed();
        assertTrue(shadowOf(controller.get()).isTaskMovedToBack());
    }

    @Test
    public void deepLinksOpenSitePagesAtColdStartAndWhileRunning() {
        Intent link = view("https://www.videoapp.example/watch?v=1");
        assertRoutedToApp(link);
        start(link);
        assertEquals(SITE + "/watch?v=1", url());
        // While running, an http link on the bare host loads unchanged, and a link to another host
        // leaves the last URL as it was.
        String running = "http://videoapp.example/shorts/2";
        assertEquals(running, arrive(view(running)));
        assertEquals(running, arrive(view("https://other.example/")));
    }

    @Test
    public void sharesOpenTheFirstSiteLinkElseASiteSearch() {
        assertRoutedToApp(share("x"));
        start(share("https://www.videoapp.example/watch?v=1"));
        assertEquals(SITE + "/watch?v=1", url());
        // The first space-separated token naming the site wins even without a scheme, and it loads
        // under SITE's https origin.
        assertEquals(SITE + "/watch?v=2", arrive(share("https://other.example/a videoapp.example/watch?v=2")));
        // Plain text becomes a results query with the space percent-encoded; a share with no text
        // is expected to leave this same URL.
        String search = SITE + "/results?q=cat%20videos";
        assertEquals(search, arrive(share("cat videos")));
        assertEquals(search, arrive(new Intent(ACTION_SEND)));
    }

    @Test
    public void failedMainFrameLoadShowsTheOfflinePageFromTheAssets() throws Exception {
        start(null);
        // The proxy answers true to every call, so isForMainFrame reports true and the error
        // counts as a main-frame failure.
        WebResourceRequest mainFrame = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (p, m, args) -> true);
        shadowOf(wv).getWebViewClient().onReceivedHttpError(wv, mainFrame, null);
        assertEquals("https://localhost/offline.html", url());
        // Reading the bundled asset confirms the offline page ships with its retry hint.
        byte[] html = controller.get().getAssets().open("public/offline.html").readAllBytes();
        assertTrue(new String(html).contains("Pull down to try again"));
    }
}
