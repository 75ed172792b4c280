package com.jaltato.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import app.ui.ViewId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as Android does, from the manifest's launcher entry. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void launcherStartsMainActivityLoadingHomeUrl() {
        Context context = RuntimeEnvironment.getApplication();
        TestDevice.locks(false, false);

        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        WebView webView = activity.findViewById(ViewId.webview);
        assertEquals(activity.homeUrl, shadowOf(webView).getLastLoadedUrl());
    }
}
