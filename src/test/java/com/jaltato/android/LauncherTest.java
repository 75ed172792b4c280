/*
 * Starts MainActivity from the intent the package manager builds for the manifest's launcher
 * entry, with no lock on the device so the gate lets it through. It then checks the main screen's
 * first state: the WebView loads homeUrl inside its layout, with JavaScript and DOM storage on and
 * mixed content refused. The offline layout is hidden and the splash still shown. The screen asks
 * for the camera and installs the app's own WebView and chrome clients.
 */
package com.jaltato.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.ui.MainWebChromeClient;
import app.ui.MainWebViewClient;
import app.ui.ViewId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Starts the app as Android does, from the manifest's launcher entry; job 4, the main screen. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void launcherStartsMainScreenLoadingHomeUrlWithItsClients() {
        Context context = RuntimeEnvironment.getApplication();
        TestDevice.locks(false, false);

        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        WebView webView = activity.findViewById(ViewId.webview);
        assertEquals(activity.homeUrl, shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertSame(activity.findViewById(ViewId.layout_webview), webView.getParent());
        assertEquals(View.GONE, activity.findViewById(ViewId.layout_no_internet).getVisibility());
        // The splash is still up at this point; it only goes a fixed time after the page finishes,
        // as WebClientsTest shows.
        assertEquals(View.VISIBLE, activity.findViewById(ViewId.view_splash).getVisibility());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        // The camera permission is not granted in this test, so the screen asks for it on start.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, request.requestedPermissions);
        assertTrue(shadowOf(webView).getWebViewClient() instanceof MainWebViewClient);
        assertTrue(shadowOf(webView).getWebChromeClient() instanceof MainWebChromeClient);
    }
}
