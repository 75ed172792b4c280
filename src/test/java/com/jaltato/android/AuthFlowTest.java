/*
 * Drives the lock gate and the fingerprint screen as a user would. MainActivity decides whether to
 * send the user to FingerprintActivity. The fingerprint screen opens a biometric prompt when its
 * button is clicked, and a success leads back to MainActivity with an AUTH_STATUS extra. Device
 * locks come from TestDevice. A static authenticated flag in FingerprintActivity carries a success
 * across activities, so it is reset after every test.
 */
package com.jaltato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import app.ui.ViewId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 1 to 3: the start gate, the fingerprint screen and the prompt's outcomes. */
@RunWith(RobolectricTestRunner.class)
public class AuthFlowTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void cameraHeld() {
        // Keeps MainActivity's camera permission request out of the started activities.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void forgetAuthentication() {
        // Without this reset a success in one test would let later tests straight past the gate,
        // since the flag is static.
        ReflectionHelpers.setStaticField(FingerprintActivity.class, "authenticated", false);
    }

    private static MainActivity startMain(Intent intent) {
        // setup() takes the activity through create, start, resume and visible, so whatever the
        // gate does in those steps has already happened.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private FingerprintActivity fingerprintScreenWithPromptOpen(Intent intent) {
        FingerprintActivity activity =
                Robolectric.buildActivity(FingerprintActivity.class, intent).setup().get();
        // The click only asks for the prompt; idling the main looper runs anything it queued, so
        // ShadowBiometricPrompt has a current prompt to inspect.
        activity.findViewById(ViewId.button_auth).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void gateStartsFingerprintScreenWhenTheDeviceCanAuthenticate() {
        // Each row is {biometric, secureLock}: a fingerprint alone or a secure screen lock alone
        // is enough for the gate to demand authentication.
        boolean[][] devices = {{true, false}, {false, true}};
        for (boolean[] device : devices) {
            TestDevice.locks(device[0], device[1]);
            MainActivity main = startMain(new Intent(context, MainActivity.class));
            // getNextStartedActivity removes the intent it returns, so each loop pass sees only
            // its own start.
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(FingerprintActivity.class.getName(), started.getComponent().getClassName());
            assertTrue(main.isFinishing());
        }
        // AUTH_STATUS alone, without a success in this process, does not pass the gate.
        Intent claimed = new Intent(context, MainActivity.class).putExtra("AUTH_STATUS", 1);
        assertEquals(FingerprintActivity.class.getName(),
                shadowOf(startMain(claimed)).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void gateShowsMainScreenWithoutLockOrAfterSuccess() {
        TestDevice.locks(false, false);
        MainActivity unlocked = startMain(new Intent(context, MainActivity.class));
        assertNull(shadowOf(unlocked).getNextStartedActivity());
        assertFalse(unlocked.isFinishing());

        TestDevice.locks(true, true);
        // Setting the flag by reflection stands in for a success earlier in the process; together
        // with AUTH_STATUS 1 it opens the gate even though both locks are set.
        ReflectionHelpers.setStaticField(FingerprintActivity.class, "authenticated", true);
        MainActivity afterSuccess =
                startMain(new Intent(context, MainActivity.class).putExtra("AUTH_STATUS", 1));
        assertNull(shadowOf(afterSuccess).getNextStartedActivity());
        assertFalse(afterSuccess.isFinishing());
    }

    @Test
    public void fingerprintScreenOffersBiometricPromptWithCancel() {
        FingerprintActivity activity =
                fingerprintScreenWithPromptOpen(new Intent(context, FingerprintActivity.class));
        assertEquals("Use your fingerprint to authenticate",
                ((TextView) activity.findViewById(ViewId.auth_text)).getText().toString());
        BiometricPrompt prompt = ShadowBiometricPrompt.getCurrentPrompt();
        assertEquals("Use your fingerprint to authenticate", prompt.getSubtitle());
        assertEquals("Cancel", prompt.getNegativeButtonText());
        // No lock is set up in this test, and the prompt then offers only Cancel, without the
        // device credential.
        assertFalse(activity.getPromptInfo().isDeviceCredentialAllowed());
    }

    @Test
    public void fingerprintScreenFallsBackToDeviceCredential() {
        // No fingerprint but a secure screen lock: the screen and the prompt both switch to the
        // PIN or password wording and allow the device credential.
        TestDevice.locks(false, true);
        FingerprintActivity activity =
                fingerprintScreenWithPromptOpen(new Intent(context, FingerprintActivity.class));
        assertEquals("Authenticate using Device Password/PIN",
                ((TextView) activity.findViewById(ViewId.auth_text)).getText().toString());
        assertEquals("Authenticate using Device Password/PIN",
                ShadowBiometricPrompt.getCurrentPrompt().getSubtitle());
        assertTrue(activity.getPromptInfo().isDeviceCredentialAllowed());
    }

    @Test
    public void userUnlocksTheAppWithAFingerprint() {
        MainActivity locked = startMain(new Intent(context, MainActivity.class));
        // The gate's own intent is reused so the fingerprint screen starts exactly as it would
        // from MainActivity.
        Intent toFingerprint = shadowOf(locked).getNextStartedActivity();

        FingerprintActivity fingerprint = fingerprintScreenWithPromptOpen(toFingerprint);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        // Success arrives through the prompt's callback, so the looper is idled again before
        // checking the toast and the next activity.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Authentication success!", ShadowToast.getTextOfLatestToast());
        assertTrue(fingerprint.isFinishing());
        Intent toMain = shadowOf(fingerprint).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        assertEquals(1, toMain.getIntExtra("AUTH_STATUS", 0));

        // This intent passes the gate where one with AUTH_STATUS alone did not, which shows the
        // success also set the in-process flag.
        MainActivity unlocked = startMain(toMain);
        assertNull(shadowOf(unlocked).getNextStartedActivity());
        WebView webView = unlocked.findViewById(ViewId.webview);
        assertEquals(unlocked.homeUrl, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void promptErrorsAndFailedReadsOnlyShowAToast() {
        FingerprintActivity activity =
                fingerprintScreenWithPromptOpen(new Intent(context, FingerprintActivity.class));
        // A failed read only shows a toast; the error that follows shows its message text and
        // likewise leaves the screen open with nothing started.
        ShadowBiometricPrompt.failCurrentSessionOnce();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Authentication failed", ShadowToast.getTextOfLatestToast());

        ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Authentication error: Too many attempts", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }
}
