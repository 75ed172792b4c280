/*
 * Sets the device state the app reads, through Robolectric shadows of the application's system
 * services: whether biometrics can authenticate, whether the keyguard is secure, and whether the
 * mobile network is connected.
 */
package com.jaltato.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Sets up the parts of the device the app asks about: its locks and its network. */
final class TestDevice {
    private TestDevice() {
    }

    /**
     * The two flags are set independently; the gate tests show either one alone counts as a lock.
     */
    static void locks(boolean biometric, boolean secureLock) {
        Context context = RuntimeEnvironment.getApplication();
        ShadowBiometricManager biometrics =
                Shadow.extract(context.getSystemService(BiometricManager.class));
        biometrics.setCanAuthenticate(biometric);
        shadowOf(context.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(secureLock);
    }

    static void online(boolean connected) {
        ConnectivityManager connectivity =
                RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        // The arguments are the detailed state, network type, subtype 0, available, and the coarse
        // state; available stays true even when disconnected.
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, state);
        // Only the mobile entry is replaced; entries for other network types are left as they
        // were.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
    }
}
