/*
 * Checks two behaviours of the unlocked main screen. With no network at start, the offline layout
 * replaces the WebView, progress bar and splash until Try again is clicked while connected, which
 * then loads homeUrl. The Back key walks the WebView's history when there is any. Otherwise the
 * first press only warns with a toast, and a second press within two seconds finishes the
 * activity.
 */
package com.jaltato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import app.ui.ViewId;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 5 and 10: the offline screen and Try again, and the Back key. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Before
    public void unlockedDevice() {
        // No lock of either kind, so MainActivity shows its own screen instead of leaving for the
        // fingerprint screen.
        TestDevice.locks(false, false);
    }

    private static int visibility(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    private static void pressBack(MainActivity activity) {
        // Both halves of a key press are sent, so the test holds whether the activity reacts to
        // the down or the up event.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void offlineScreenThenTryAgainLoadsOnceConnected() {
        // The network is set before the activity starts, so its first load already sees the device
        // offline.
        TestDevice.online(false);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView webView = activity.findViewById(ViewId.webview);

        assertEquals(View.VISIBLE, visibility(activity, ViewId.layout_no_internet));
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals(View.GONE, visibility(activity, ViewId.progressBar));
        assertEquals(View.GONE, visibility(activity, ViewId.layout_splash));
        assertNull(shadowOf(webView).getLastLoadedUrl());

        TestDevice.online(true);
        activity.findViewById(ViewId.btn_try_again).performClick();
        assertEquals(activity.homeUrl, shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.GONE, visibility(activity, ViewId.layout_no_internet));
    }

    @Test
    public void backGoesBackInTheWebViewHistory() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView webView = activity.findViewById(ViewId.webview);
        shadowOf(webView).setCanGoBack(true);

        pressBack(activity);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backWithoutHistoryExitsOnASecondPressWithinTwoSeconds() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        KeyEvent volumeUp = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        // A key other than Back is left unhandled, which gives false and no toast.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, volumeUp));
        assertNull(ShadowToast.getLatestToast());

        pressBack(activity);
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // A press exactly two seconds after the first one counts as too late, so the next press is
        // again treated as a first press and only warns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ShadowToast.reset();
        pressBack(activity);
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // This press comes within the two-second window opened by the previous one.
        pressBack(activity);
        assertTrue(activity.isFinishing());
    }
}
