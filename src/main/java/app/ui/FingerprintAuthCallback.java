/*
 * Handles the outcome of a biometric prompt for the fingerprint screen: each of the three outcomes
 * shows a toast on that activity, and only success moves on, starting the main screen with a
 * status extra and closing the fingerprint screen along with the activities beneath it in its
 * task.
 */
package app.ui;

import android.content.Intent;

import androidx.biometric.BiometricPrompt;

import com.jaltato.android.FingerprintActivity;
import com.jaltato.android.MainActivity;

import kotlin.jvm.internal.Intrinsics;

public final class FingerprintAuthCallback extends BiometricPrompt.AuthenticationCallback {
    /**
     * The screen that every callback uses for toasts, for starting the next activity and for
     * finishing.
     */
    public final FingerprintActivity activity;

    public FingerprintAuthCallback(FingerprintActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        // A null result ends in a NullPointerException, thrown either by the Kotlin parameter
        // check or by throw null.
        if (result == null) {
            Intrinsics.checkNotNullParameter(result, "result");
            throw null;
        } else {
            FingerprintActivity.showToast(this.activity, "Authentication success!");
            Intent intent = new Intent(this.activity, MainActivity.class);
            // The started activity receives 1 under the AUTH_STATUS extra.
            intent.putExtra("AUTH_STATUS", 1);
            this.activity.startActivity(intent);
            // finishAffinity finishes this activity and those beneath it in the task that share
            // its affinity, so Back from the main screen does not return here.
            this.activity.finishAffinity();
        }
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        if (errString == null) {
            Intrinsics.checkNotNullParameter(errString, "errString");
            throw null;
        } else {
            FingerprintActivity.showToast(this.activity, "Authentication error: " + errString);
        }
    }

    @Override
    public void onAuthenticationFailed() {
        // Called for a fingerprint that was read but not accepted; only a toast is shown, and the
        // prompt itself is left to the library.
        FingerprintActivity.showToast(this.activity, "Authentication failed");
    }
}
