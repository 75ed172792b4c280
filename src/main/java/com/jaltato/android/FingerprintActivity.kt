/*
 * Gates entry to the app behind a system authentication dialog. On creation it checks whether weak
 * biometrics can be used, and otherwise whether the lock screen is secured, then builds the
 * matching prompt settings. The prompt opens only when the user taps the auth button, whose
 * listener showPrompt installs. Every result from the prompt is forwarded to a
 * FingerprintAuthCallback, and a success first sets the shared authenticated flag in the companion
 * object, which MainActivity reads when deciding whether to ask again.
 */
package com.jaltato.android

import android.content.Context
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import android.app.KeyguardManager
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import app.ui.FingerprintAuthCallback
import kotlinx.android.synthetic.main.activity_fingerprint.*
import java.util.concurrent.Executor

class FingerprintActivity : AppCompatActivity() {
    lateinit var biometricPrompt: BiometricPrompt
    lateinit var promptInfo: BiometricPrompt.PromptInfo
    lateinit var executor: Executor
    lateinit var activityContext: Context

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_fingerprint)
        activityContext = this
        // The main-thread executor makes the prompt deliver its callbacks on the UI thread.
        executor = ContextCompat.getMainExecutor(this)
        val authCallback = FingerprintAuthCallback(this)
        biometricPrompt = BiometricPrompt(this, executor, object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                authCallback.onAuthenticationError(errorCode, errString)
            }

            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                // The flag is set before forwarding, so it already reads true while the callback's
                // success handling runs.
                authenticated = true
                authCallback.onAuthenticationSucceeded(result)
            }

            override fun onAuthenticationFailed() {
                authCallback.onAuthenticationFailed()
            }
        })
        val tvAuthState: TextView = findViewById(R.id.auth_text)

        val biometricManager: BiometricManager = BiometricManager.from(activityContext)

        // BIOMETRIC_WEAK accepts any enrolled biometric class; every other status, such as no
        // hardware or nothing enrolled, takes the else branch.
        when (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)) {
            BiometricManager.BIOMETRIC_SUCCESS -> {
                val title = "Biometric Authentication"
                val subTitle = "Use your fingerprint to authenticate"
                val description = "This app uses your makes use of device biometrics (user fingerprint)."
                showPrompt(title, subTitle, description, false)
                tvAuthState.text = subTitle
            }
            // No usable biometrics: fall back to the device password/PIN if one is set
            else -> {
                val title = "Password/PIN Authentication"
                val keyguardManager = activityContext.getSystemService(KEYGUARD_SERVICE) as KeyguardManager
                // If the lock screen is not secured either, no prompt is built, the button gets no
                // listener and the label keeps its layout text.
                if (keyguardManager.isKeyguardSecure) {
                    val subTitle = "Authenticate using Device Password/PIN"
                    val description = "This app uses your makes use of device password/pin to authenticate the dialog."
                    showPrompt(title, subTitle, description, true)
                    tvAuthState.text = subTitle
                }
            }
        }


    }

    /**
     * The prompt library requires exactly one of a negative button or device-credential fallback,
     * so the two setters below are exclusive; the prompt itself is shown only on a button tap.
     */
    fun showPrompt(title: String, subTitle: String, description: String, allowCredentialFallback: Boolean) {
        val builder = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setSubtitle(subTitle)
            .setDescription(description)

        if (allowCredentialFallback) {
            builder.setDeviceCredentialAllowed(true)
        } else {
            builder.setNegativeButtonText("Cancel")
        }

        // The click listener reads this field when tapped, so a later showPrompt call replaces the
        // settings it uses.
        promptInfo = builder.build()

        button_auth.setOnClickListener {
            biometricPrompt.authenticate(promptInfo)
        }
    }


    companion object {
        /**
         * Lives in the companion so it outlasts this activity instance for the rest of the
         * process; Volatile makes a write visible to any thread that reads it.
         */
        @Volatile
        internal var authenticated = false

        @JvmStatic
        fun showToast(activity: FingerprintActivity, s: String) {
            Toast.makeText(activity, s, Toast.LENGTH_SHORT).show()
        }
    }



}
