/*
 * Drives page loading and the views around the main activity's WebView. Each link click is first
 * checked against connectivity. When online, links starting with the activity's homeUrl load in
 * the WebView and all others go to an external app. When offline, the progress bar, WebView and
 * splash are hidden and the no-internet layout is shown. Page start shows the progress bar; page
 * finish hides it, marks the activity initialized, and hides the splash four seconds later. All
 * state lives in fields and views of the activity passed to the constructor.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.jaltato.android.MainActivity;

import kotlin.jvm.internal.Intrinsics;

public final class MainWebViewClient extends WebViewClient {
    public final MainActivity activity;

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (view == null) {
            Intrinsics.checkNotNullParameter(view, "view");
            throw null;
        }

        // An unset mContext throws UninitializedPropertyAccessException, the same error as reading
        // an uninitialized Kotlin lateinit property.
        Context context = activity.mContext;
        if (context == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mContext");
            throw null;
        }

        // Check if the device has an active internet connection
        if (MainActivity.hasInternetConnection(context)) {
            // Links under the app's own URL stay in the WebView
            if (url != null) {
                String prefix = activity.homeUrl;
                // A null homeUrl at this point raises a NullPointerException.
                if (prefix == null) {
                    Intrinsics.checkNotNullParameter(prefix, "prefix");
                    throw null;
                }
                if (url.startsWith(prefix)) {
                    // WebView will handle the URL
                    view.loadUrl(url);
                    return true; // Return true as the WebView already loads the URL
                }
            }

            // For other links, open them in an external app or browser
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                // Only ActivityNotFoundException is caught; any other exception from startActivity
                // propagates to the caller.
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // No installed app opens this link; the page stays as it is
            }
            return true; // Return true to indicate that the URL was handled
        } else {
            // No internet connection, show layout_no_internet
            MainActivity.getProgressBar(activity).setVisibility(View.GONE);
            MainActivity.getWebView(activity).setVisibility(View.GONE);
            MainActivity.getLayoutSplash(activity).setVisibility(View.GONE);

            RelativeLayout layoutNoInternet = activity.layoutNoInternet;
            // If layoutNoInternet is unset, this throws after the other three views have already
            // been hidden.
            if (layoutNoInternet == null) {
                Intrinsics.throwUninitializedPropertyAccessException("layoutNoInternet");
                throw null;
            }

            layoutNoInternet.setVisibility(View.VISIBLE);
            return true;
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (view == null) {
            Intrinsics.checkNotNullParameter(view, "view");
            throw null;
        } else if (url == null) {
            Intrinsics.checkNotNullParameter(url, "url");
            throw null;
        } else {
            super.onPageStarted(view, url, favicon);
            // The bar is shown only when it is GONE, so a bar that was set to INVISIBLE stays
            // invisible.
            if (MainActivity.getProgressBar(activity).getVisibility() == View.GONE) {
                MainActivity.getProgressBar(activity).setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        if (view == null) {
            Intrinsics.checkNotNullParameter(view, "view");
            throw null;
        }
        if (url == null) {
            Intrinsics.checkNotNullParameter(url, "url");
            throw null;
        }

        // Only the null checks are added here; the call itself is passed straight to the base
        // class.
        super.onLoadResource(view, url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (view == null) {
            Intrinsics.checkNotNullParameter(view, "view");
            throw null;
        } else if (url == null) {
            Intrinsics.checkNotNullParameter(url, "url");
            throw null;
        } else {
            super.onPageFinished(view, url);
            // The flag is set on every finished page, not only the first one.
            activity.initialized = true;
            // The bar is hidden only when it is VISIBLE; an INVISIBLE bar is left as it is.
            if (MainActivity.getProgressBar(activity).getVisibility() == View.VISIBLE) {
                MainActivity.getProgressBar(activity).setVisibility(View.GONE);
            }

            // Hide the splash screen a few seconds after the page has loaded
            (new Handler()).postDelayed(
                    new Runnable() {
                        @Override
                        public final void run() {
                            MainActivity.getLayoutSplash(activity).setVisibility(View.GONE);
                        }
                    },
                    4000L);
        }
    }

    /**
     * Keeps the activity whose views and fields every callback reads or changes.
     */
    public MainWebViewClient(MainActivity activity) {
        this.activity = activity;
    }
}
