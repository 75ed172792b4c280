/*
 * Exercises the WebViewClient and WebChromeClient that MainActivity installs, calling their
 * callbacks directly with hand-made permission requests and chooser parameters. Each test starts
 * an unlocked main screen with the camera already granted. Links under homeUrl stay in the WebView
 * and others go to an outside app, while a link followed offline switches to the no-internet
 * layout. The progress bar and splash follow page start and finish. Only the home origin gets its
 * page permissions, and a file chooser's result or failure reaches the page's callback.
 */
package com.jaltato.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.ui.ViewId;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 6 to 9. A WebView loads no page here, so each test plays the WebView's part by calling the
 * clients that MainActivity set on its WebView.
 */
@RunWith(RobolectricTestRunner.class)
public class WebClientsTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private WebView webView;

    @Before
    public void startMainScreen() {
        TestDevice.locks(false, false);
        // Granting the camera first keeps the start-up permission request out of the way, so the
        // last requested permission in a test is the one the chrome client asked for.
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
        activity = Robolectric.setupActivity(MainActivity.class);
        webView = activity.findViewById(ViewId.webview);
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    /** What the WebView hands the chrome client when a page asks for resources. */
    private static final class Request extends PermissionRequest {
        private final Uri origin;
        /**
         * Stay null and false until the client calls grant or deny, so a test can tell no answer
         * yet from a refusal.
         */
        String[] granted;
        boolean denied;

        Request(String origin) {
            this.origin = Uri.parse(origin);
        }

        @Override
        public Uri getOrigin() {
            return origin;
        }

        @Override
        public String[] getResources() {
            // Always asks for video capture, the resource the home origin should get once the
            // camera permission is held.
            return new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE};
        }

        @Override
        public void grant(String[] resources) {
            granted = resources;
        }

        @Override
        public void deny() {
            denied = true;
        }
    }

    /** What the WebView hands the chrome client for an input of type file. */
    private static final class Chooser extends WebChromeClient.FileChooserParams {
        @Override
        public Intent createIntent() {
            // A fixed GET_CONTENT for any type, which the client starts for a result, as the file
            // chooser test checks.
            return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
        }

        @Override
        public int getMode() {
            return MODE_OPEN;
        }

        @Override
        public String[] getAcceptTypes() {
            return new String[0];
        }

        @Override
        public boolean isCaptureEnabled() {
            return false;
        }

        @Override
        public CharSequence getTitle() {
            return null;
        }

        @Override
        public String getFilenameHint() {
            return null;
        }
    }

    @Test
    public void linksUnderHomeUrlStayInTheWebViewOthersOpenOutside() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        String inside = activity.homeUrl + "markets";
        assertTrue(client.shouldOverrideUrlLoading(webView, inside));
        // The client handles a link under homeUrl by loading it into the same WebView.
        assertEquals(inside, shadowOf(webView).getLastLoadedUrl());

        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.org/page"));
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(Uri.parse("https://example.org/page"), outside.getData());
        // An outside link starts an ACTION_VIEW for the same Uri and leaves the WebView on its
        // last page.
        assertEquals(inside, shadowOf(webView).getLastLoadedUrl());

        shadowOf(application).checkActivities(true);
        // With checkActivities on, starting an activity that nothing can handle throws; the client
        // still reports the link as handled, so the failure is caught rather than passed to the
        // WebView.
        assertTrue(client.shouldOverrideUrlLoading(webView, "nosuchscheme:open"));
    }

    @Test
    public void linkWhileOfflineShowsTheNoInternetLayout() {
        TestDevice.online(false);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(webView, activity.homeUrl + "markets"));
        assertEquals(View.VISIBLE, visibility(ViewId.layout_no_internet));
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals(View.GONE, visibility(ViewId.progressBar));
        assertEquals(View.GONE, visibility(ViewId.layout_splash));
        // The last loaded URL is still the one loaded at start, so the link itself was never
        // loaded, and nothing outside was started either.
        assertEquals(activity.homeUrl, shadowOf(webView).getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void progressBarFollowsThePageAndSplashGoesFourSecondsAfter() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertEquals(View.GONE, visibility(ViewId.progressBar));

        client.onPageStarted(webView, activity.homeUrl, null);
        assertEquals(View.VISIBLE, visibility(ViewId.progressBar));

        client.onPageFinished(webView, activity.homeUrl);
        assertEquals(View.GONE, visibility(ViewId.progressBar));
        assertTrue(activity.initialized);
        // Page finish sets initialized and schedules the splash to go: after 3999 ms it is still
        // shown, and at exactly 4000 ms it is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3999));
        assertEquals(View.VISIBLE, visibility(ViewId.layout_splash));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(View.GONE, visibility(ViewId.layout_splash));
    }

    @Test
    public void onlyTheHomeOriginIsGrantedItsResources() {
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        Uri home = Uri.parse(activity.homeUrl);
        // With the camera denied, the home origin's grant must wait for the Android permission
        // result.
        shadowOf(application).denyPermissions(Manifest.permission.CAMERA);

        // Same scheme and host as homeUrl with no port or path, which is the form an origin takes.
        Request fromHome = new Request(home.getScheme() + "://" + home.getHost());
        chrome.onPermissionRequest(fromHome);
        assertNull(fromHome.granted);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, asked.requestedPermissions);
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
        // The result is fed back with the request code the activity used, and only then does the
        // page's request receive exactly the resources it asked for.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertArrayEquals(fromHome.getResources(), fromHome.granted);

        // A different host, the home host on another port, and the home host over http are each
        // refused outright and granted nothing.
        String[] others = {"https://example.org", home.getScheme() + "://" + home.getHost() + ":8443",
            "http://" + home.getHost()};
        for (String origin : others) {
            Request request = new Request(origin);
            chrome.onPermissionRequest(request);
            assertTrue(origin, request.denied);
            assertNull(origin, request.granted);
        }
    }

    @Test
    public void fileChooserResultReachesThePagesCallback() {
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        List<Uri[]> pendingGot = new ArrayList<>();
        List<Uri[]> pickedGot = new ArrayList<>();
        ValueCallback<Uri[]> pending = pendingGot::add;
        ValueCallback<Uri[]> picked = pickedGot::add;

        assertTrue(chrome.onShowFileChooser(webView, pending, new Chooser()));
        assertTrue(chrome.onShowFileChooser(webView, picked, new Chooser()));
        // Opening a second chooser while one is pending answers the first callback with null, so
        // the page is not left waiting; only the newest callback is kept.
        assertEquals(1, pendingGot.size());
        assertNull(pendingGot.get(0));

        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(activity.fileChooserRequestCode, chooser.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
        Uri file = Uri.parse("content://files/1");
        // receiveResult routes the result to the activity's result handling, which parses it
        // through the FileChooserParams shadow into a one-Uri array and hands it to the kept
        // callback before clearing it.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(1, pickedGot.size());
        assertArrayEquals(new Uri[] {file}, pickedGot.get(0));
        assertNull(activity.filePathCallback);
    }

    @Test
    public void chooserThatCannotStartGivesAToastAndFalse() {
        shadowOf(application).checkActivities(true);
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // GET_CONTENT has no handler here, so the start fails; the client shows a toast, returns
        // false to tell the WebView it did not take the callback, and keeps none.
        assertFalse(chrome.onShowFileChooser(webView, value -> { }, new Chooser()));
        assertEquals("Cannot Open File Chooser", ShadowToast.getTextOfLatestToast());
        assertNull(activity.filePathCallback);
    }
}
