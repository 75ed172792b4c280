/*
 * Answers two kinds of request that web content in the main activity's WebView can make.
 * Permission requests are granted only for pages whose scheme, host and port match the activity's
 * homeUrl. If the camera permission is still missing, the request is parked on the activity and a
 * runtime permission dialog is opened instead. File chooser requests store the page's callback on
 * the activity and launch the chooser intent with the activity's fileChooserRequestCode. The
 * activity and this class therefore share the filePathCallback and pendingPermissionRequest
 * fields.
 */
package app.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import com.jaltato.android.MainActivity;

import kotlin.jvm.internal.Intrinsics;

public final class MainWebChromeClient extends WebChromeClient {
    public MainWebChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        // A null request raises a NullPointerException before anything is granted or denied.
        if (request == null) {
            Intrinsics.checkNotNullParameter(request, "request");
            throw null;
        } else {
            // Requests from any other origin, or any request made while homeUrl is unset, are
            // denied at once.
            if (!isHomeOrigin(request.getOrigin())) {
                request.deny();
                return;
            }
            // Before API 23, permissions are granted at install time, so the runtime check is
            // skipped and the request is granted directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (this.activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    // Granted or denied in MainActivity.onRequestPermissionsResult once the user answers
                    this.activity.pendingPermissionRequest = request;
                    // The dialog uses request code 1. Returning here leaves the WebView request
                    // open, and a second request that arrives before the user answers overwrites
                    // the parked one on the activity.
                    this.activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
                    return;
                }
            }
            // Grants every resource the page asked for, not just the camera, once the origin check
            // passes and the camera permission is held.
            request.grant(request.getResources());
        }
    }

    /**
     * Returning true tells the WebView that the callback will be answered; returning false tells
     * it that the chooser was not shown.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean onShowFileChooser(
        WebView webView,
        ValueCallback<Uri[]> filePathCallback,
        WebChromeClient.FileChooserParams fileChooserParams
       ) {
        if (webView == null) {
            Intrinsics.checkNotNullParameter(webView, "webView");
            throw null;
        } else if (filePathCallback == null) {
            Intrinsics.checkNotNullParameter(filePathCallback, "filePathCallback");
            throw null;
        } else if (fileChooserParams == null) {
       	   Intrinsics.checkNotNullParameter(fileChooserParams, "fileChooserParams");
       	   throw null;
        } else {
            // Cancel a pending chooser before starting a new one
            if (activity.filePathCallback != null) {
               // Passing null reports a cancelled choice to the page that opened the earlier
               // chooser, and clearing the field keeps that callback from being answered twice.
               activity.filePathCallback.onReceiveValue(null);
               activity.filePathCallback = null;
            }

      	   activity.filePathCallback = filePathCallback;
      	   // createIntent builds the chooser intent from the page's file input settings, such as
      	   // its accepted types.
      	   Intent intent = fileChooserParams.createIntent();

        try {
        	   activity.startActivityForResult(intent, activity.fileChooserRequestCode);
        } catch (Exception e) {
        	   // If the launch throws, the stored callback is dropped so that nothing answers it
        	   // later, after false has already been returned.
        	   activity.filePathCallback = null;
        	   Toast.makeText(activity, "Cannot Open File Chooser", Toast.LENGTH_SHORT).show();
        	   return false;
        }

        return true;
        }
    }

    private boolean isHomeOrigin(Uri origin) {
        String homeUrl = this.activity.homeUrl;
        if (origin == null || homeUrl == null) {
            return false;
        }
        Uri home = Uri.parse(homeUrl);
        return home.getScheme() != null && home.getScheme().equalsIgnoreCase(origin.getScheme())
                && home.getHost() != null && home.getHost().equalsIgnoreCase(origin.getHost())
                && home.getPort() == origin.getPort();
    }

    /**
     * The activity whose homeUrl, pendingPermissionRequest, filePathCallback and
     * fileChooserRequestCode fields this client reads and writes.
     */
    public final MainActivity activity;
}
