/*
 * Stand-in for a part of the Android host, not of the app: under Robolectric the WebView provider
 * is missing, so WebChromeClient.FileChooserParams.parseResult throws. This shadow does what the
 * WebView does with a file chooser's result. Loaded for the tests by robolectric.properties.
 */
package webkit;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
    /** On RESULT_OK the intent's data Uri, or else its clip data's Uris; otherwise null. */
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent intent) {
        if (resultCode != Activity.RESULT_OK || intent == null) {
            return null;
        }
        if (intent.getData() != null) {
            return new Uri[] {intent.getData()};
        }
        ClipData clip = intent.getClipData();
        if (clip == null) {
            return null;
        }
        Uri[] uris = new Uri[clip.getItemCount()];
        for (int i = 0; i < uris.length; i++) {
            uris[i] = clip.getItemAt(i).getUri();
        }
        return uris;
    }
}
