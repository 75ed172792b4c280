/*
 * Hosts the app's web content in a WebView after an authentication check. onCreate first decides
 * whether authentication is needed and sends the user to FingerprintActivity when biometrics or a
 * secure lock screen exist and the intent and shared flag don't both show a completed
 * authentication. It then binds the views and calls refreshConnectionState, which configures and
 * loads the WebView when online or shows the no-internet layout otherwise; the retry button
 * repeats that check. The public fields and static getters expose the views, the file-chooser
 * callback and a held-back page permission request outside the class, and the result callbacks
 * here complete the last two.
 */
package com.jaltato.android

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatDelegate
import androidx.biometric.BiometricManager
import app.ui.MainWebChromeClient
import app.ui.MainWebViewClient

@SuppressLint("Registered")
class MainActivity : Activity() {
    /**
     * Loaded by refreshConnectionState on the first check that finds a connection.
     */
    @JvmField var homeUrl = "https://dex-trade.com/"
    lateinit var mContext: Context
    lateinit var layoutNoInternet: RelativeLayout
    private lateinit var layoutSplash: RelativeLayout
    private lateinit var btnTryAgain: Button
    /**
     * A file picker must be started with this code for onActivityResult to forward its result.
     */
    @JvmField val fileChooserRequestCode = 100
    /**
     * Set while a page's file chooser waits for its result; cleared once a value is delivered.
     */
    @JvmField var filePathCallback: ValueCallback<Array<Uri?>?>? = null
    /**
     * When true, refreshConnectionState only restores visibility and skips configuring and loading
     * the WebView.
     */
    @JvmField var initialized = false
    /**
     * A page's permission request waiting on the user's answer to the runtime camera dialog;
     * onRequestPermissionsResult grants or denies it.
     */
    @JvmField var pendingPermissionRequest: PermissionRequest? = null
    /**
     * True for two seconds after a BACK press that found no web history; a second BACK in that
     * window exits.
     */
    private var exitPending = false

    companion object{
        @JvmStatic
        fun hasInternetConnection(context: Context): Boolean {
            var result = false
            val connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val allNetworks = connectivityManager.allNetworkInfo
            for (networkInfo in allNetworks) {
                if (networkInfo.state == NetworkInfo.State.CONNECTED) {
                    result = true
                    break
                }
            }
            return result
        }
        @JvmStatic
        fun getWebView(activity: MainActivity): WebView {
            return activity.webView
        }
        @JvmStatic
        fun getProgressBar(activity: MainActivity): ProgressBar {
            return activity.progressBar
        }
        @JvmStatic
        fun getLayoutSplash(activity: MainActivity): RelativeLayout {
            return activity.layoutSplash
        }
    }

    private lateinit var progressBar: ProgressBar
    private lateinit var webView: WebView
    /**
     * Called from onCreate and from the retry button, so after an offline start each retry repeats
     * the full setup once a connection appears.
     */
    private fun refreshConnectionState() {
        if (!initialized) {
            if (hasInternetConnection(mContext)) {
                webView.visibility = View.VISIBLE
                progressBar.visibility = View.GONE
                layoutNoInternet.visibility = View.GONE
                webView.loadUrl(homeUrl)
                webView.isFocusable = true
                webView.isFocusableInTouchMode = true
                webView.settings.javaScriptEnabled = true
                webView.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
                webView.settings.cacheMode = WebSettings.LOAD_DEFAULT
                // Pages served over HTTPS are never allowed to load HTTP subresources.
                webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                webView.settings.domStorageEnabled = true
                webView.settings.setAppCacheEnabled(true)
                webView.settings.databaseEnabled = true
                webView.settings
                    .setSupportMultipleWindows(false)
                webView.settings.allowFileAccess = true
                webView.settings.allowContentAccess = true
                webView.settings.setGeolocationEnabled(true)
                // Runtime permissions exist only from API 23; onRequestPermissionsResult ignores
                // the request code 1 and judges by the first grant result alone.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                ) {
                    requestPermissions(
                        arrayOf(Manifest.permission.CAMERA),
                        1
                    )
                }

                webView.webViewClient = MainWebViewClient(this)

                webView.webChromeClient = MainWebChromeClient(this)

            } else {
                progressBar.visibility = View.GONE
                webView.visibility = View.GONE
                layoutSplash.visibility = View.GONE
                layoutNoInternet.visibility = View.VISIBLE
            }

            // Runs after either branch: four seconds later the WebView is set visible.
            Handler().postDelayed({ webView.visibility = View.VISIBLE }, 4000)
        } else {
            // already initialized
            webView.visibility = View.VISIBLE
            progressBar.visibility = View.GONE
            layoutSplash.visibility = View.GONE
            layoutNoInternet.visibility = View.GONE
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Entry counts as authenticated only when the intent carries AUTH_STATUS 1 and the flag
        // set by a successful prompt is true; a missing extra reads as 0.
        val authStatus = intent.getIntExtra("AUTH_STATUS", 0)
        if (authStatus != 1 || !FingerprintActivity.authenticated) {
            var authRequired = true
            val biometricManager: BiometricManager = BiometricManager.from(this)
            val res = biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)
            // Authentication is skipped only when neither weak biometrics nor a secured lock
            // screen is available, the case in which FingerprintActivity has no prompt to show.
            if (res != BiometricManager.BIOMETRIC_SUCCESS) {
                val keyguardManager = getSystemService(KEYGUARD_SERVICE) as KeyguardManager
                if (!keyguardManager.isKeyguardSecure) {
                    authRequired = false
                }
            }

            if (authRequired) {
                val intent = Intent(
                    this,
                    FingerprintActivity::class.java
                )
                startActivity(intent)
                // Closes this activity together with the activities below it in the task that
                // share its affinity.
                finishAffinity()
            }
        }

        setContentView(R.layout.activity_main)
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        mContext = this
        webView = findViewById(R.id.webview)
        progressBar = findViewById(R.id.progressBar)
        btnTryAgain = findViewById(R.id.btn_try_again)
        layoutNoInternet = findViewById(R.id.layout_no_internet)
        layoutSplash = findViewById(R.id.layout_splash)

        refreshConnectionState()

        // Retry shows the splash and progress views and hides the offline layout before checking
        // again.
        btnTryAgain.setOnClickListener {
            webView.visibility = View.GONE
            progressBar.visibility = View.VISIBLE
            layoutSplash.visibility = View.VISIBLE
            layoutNoInternet.visibility = View.GONE
            refreshConnectionState()
        }

    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back first walks the WebView history; the double-press exit logic applies only when
        // there is none.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack()
            return true
        }
        // Other keys, and a second BACK inside the two-second window, fall through to the default
        // handling.
        if (keyCode != KeyEvent.KEYCODE_BACK || exitPending) {
            return super.onKeyDown(keyCode, event)
        }
        exitPending = true
        Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show()
        // After 2000 ms the window closes, so a later BACK shows the hint again.
        Handler().postDelayed({ exitPending = false }, 2000)
        return true
    }
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Answer the page's camera request held back until the user answered ours
        val request = pendingPermissionRequest ?: return
        pendingPermissionRequest = null
        // Only the first result is checked because the request asks for the camera alone; an empty
        // result, as when the dialog is interrupted, counts as a denial.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Grants every resource the page asked for, not only video capture.
            request.grant(request.resources)
        } else {
            request.deny()
        }
    }
    public override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        // Deliver the files picked for the WebView's file chooser
        if (requestCode == fileChooserRequestCode) {
            // Returns early when no chooser is waiting, so a result arriving then is dropped.
            if (filePathCallback == null) return
            // parseResult yields null for a cancelled pick or a missing intent, which tells the
            // page nothing was chosen.
            filePathCallback?.onReceiveValue(
                WebChromeClient.FileChooserParams.parseResult(
                    resultCode,
                    intent
                )
            )
            // The WebView expects each callback to receive exactly one value, so it is cleared
            // before the next chooser registers its own.
            filePathCallback = null
        }
    }
}
