/*
 * Shows one web page in a WebView behind a gate that waits for an access token, with a spinner
 * while it loads and an error with a retry button if it fails. Once a token exists, the WebView's
 * two client objects write page events into Compose state: load progress, main-frame errors and
 * back history. That state drives the progress bar, the offline overlay and back handling. Two
 * activity-result launchers carry the page's file-picker and location requests to native screens
 * and return each answer to the callback the WebView handed over. All state is keyed on path, so a
 * new path starts again from no token.
 */
package com.gallania.app

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File

/**
 * Renders a page of the web application inside a native WebView, opened
 * already signed in.
 *
 *  1. On appearance (and on retry), fetch a fresh access token for the session.
 *  2. Load …/api/mobile/v1/web-login?next=<path>, sending the token as a
 *     bearer header on this one call.
 *  3. Off-domain links open in the system browser, never inside the WebView.
 *     No JavaScript bridge is exposed. Downloads open in the browser too.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun WebPage(
    session: Session,
    path: String,
    modifier: Modifier = Modifier,
    onTitle: (String) -> Unit = {},
) {
    // Every remembered value here is keyed on path, so a change of path resets the token, error,
    // retry count, WebView reference and overlays together, which also reruns the token fetch.
    var token by remember(path) { mutableStateOf<String?>(null) }
    var error by remember(path) { mutableStateOf("") }
    var retry by remember(path) { mutableStateOf(0) }
    var offline by remember(path) { mutableStateOf(false) }
    var webRef by remember(path) { mutableStateOf<WebView?>(null) }
    var canBack by remember(path) { mutableStateOf(false) }
    var progress by remember(path) { mutableStateOf(0) }

    // <input type="file"> bridge: Android gives page inputs a native file
    // picker only if we launch one and feed results back. The page's own
    // picker and a camera capture both come through ACTION_CHOOSER.
    var fileCallback by remember(path) { mutableStateOf<ValueCallback<Array<Uri>>?>(null) }
    // Holds the file the camera option was told to write into, because a camera capture returns no
    // data of its own and this is the only way to find the photo afterwards.
    var cameraUri by remember(path) { mutableStateOf<Uri?>(null) }
    val pickLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val cb = fileCallback
        // The callback is cleared before it is answered so a later result cannot deliver to it a
        // second time; the WebView expects exactly one value per chooser.
        fileCallback = null
        if (cb == null) return@rememberLauncherForActivityResult
        val uris = if (result.resultCode == Activity.RESULT_OK) {
            // parseResult gives null when the chooser returned no data, which is what a camera
            // capture does, so the pre-made cameraUri is offered instead; a gallery pick yields
            // its own URIs and the camera file is ignored.
            WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
                ?: cameraUri?.let { arrayOf(it) }
        } else null
        // A null value covers cancel, and also OK with nothing found; either way the page's input
        // is told nothing was chosen and can open its picker again.
        cb.onReceiveValue(uris)
    }

    // geolocation permission bridge: getCurrentPosition in the page must be
    // granted native ACCESS_FINE/COARSE_LOCATION before the WebView site
    // permission.
    var geoCallback by remember(path) { mutableStateOf<Pair<String, GeolocationPermissions.Callback>?>(null) }
    // Answers the geolocation prompt that is waiting in geoCallback once the user responds to the
    // runtime permission dialog.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        val pending = geoCallback
        geoCallback = null
        pending?.let { (origin, cb) ->
            cb.invoke(origin, result.values.any { it }, false)
        }
    }

    // Load on appearance and on retry: fetch a fresh access token.
    LaunchedEffect(path, retry) {
        // On failure the token stays null, so the error text and Try again replace the spinner.
        // Only a change of path or retry runs this again.
        online { session.freshAccess() }
            .onSuccess { token = it }
            .onFailure { error = friendly(it) }
    }

    // Back stays with the WebView only while it has history to go back to; otherwise the system or
    // outer screen handles it.
    BackHandler(enabled = canBack) { webRef?.goBack() }

    // A local copy is needed because a delegated state property cannot be smart-cast to non-null.
    val tok = token
    if (tok == null) {
        Box(modifier, contentAlignment = Alignment.Center) {
            if (error.isEmpty()) {
                CircularProgressIndicator(color = Brand.primary)
            } else {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(error, color = Brand.danger, modifier = Modifier.padding(24.dp))
                    // Clearing the error brings the spinner back, and bumping retry changes a
                    // LaunchedEffect key so the token fetch runs again.
                    Button(onClick = { error = ""; retry += 1 }) { Text("Try again") }
                }
            }
        }
        // The WebView is never created until a token exists, so the login URL below always has a
        // bearer value.
        return
    }

    Box(modifier, contentAlignment = Alignment.TopStart) {
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { ctx ->
                WebView(ctx).apply {
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    settings.setGeolocationEnabled(true)
                    // Appends an app marker to the platform's default user agent instead of
                    // replacing it.
                    settings.userAgentString = settings.userAgentString + " BrickvaleApp/1.8.3"

                    // Downloads go to the system browser.
                    setDownloadListener { url, _, _, _, _ -> openInBrowser(ctx, url) }

                    webChromeClient = object : WebChromeClient() {
                        override fun onReceivedTitle(view: WebView, title: String?) {
                            // Strips a trailing separator and everything after the site name, so a
                            // title like "Messages – <site name> homes" becomes "Messages"; empty
                            // results and URL-like titles are not passed to onTitle.
                            val t = (title ?: "")
                                .replace(Regex("""\s*[|·–—-]\s*Brickvale.*$""", RegexOption.IGNORE_CASE), "")
                                .trim()
                            if (t.isNotEmpty() && !t.startsWith("http")) onTitle(t)
                        }

                        // Progress for a slim native bar over the WebView.
                        override fun onProgressChanged(view: WebView, newProgress: Int) {
                            // The WebView reports 0 to 100; the bar below shows only values
                            // strictly between those ends.
                            progress = newProgress
                        }

                        // File uploads: the page's own <input type=file> talks
                        // to us, and we open the native picker with a camera option.
                        override fun onShowFileChooser(
                            view: WebView,
                            callback: ValueCallback<Array<Uri>>,
                            params: FileChooserParams,
                        ): Boolean {
                            // A chooser that was still waiting is answered with null first, so it
                            // is not left pending when this one takes its place.
                            fileCallback?.onReceiveValue(null)
                            fileCallback = callback
                            val extras = ArrayList<Intent>()
                            try {
                                // If the temp file or the FileProvider URI cannot be made, for
                                // example when no provider is registered under this authority, the
                                // catch drops the camera option and the chooser still opens with
                                // the page's own picker.
                                val photo = File.createTempFile("photo_", ".jpg", ctx.cacheDir)
                                val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", photo)
                                cameraUri = uri
                                extras.add(
                                    Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                                        .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                                        .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION),
                                )
                            } catch (_: Exception) {
                                cameraUri = null
                            }
                            // If the chooser cannot be launched, the callback is answered with
                            // null and false is returned, so the WebView does not wait for a
                            // result that will never come.
                            return try {
                                pickLauncher.launch(
                                    Intent(Intent.ACTION_CHOOSER)
                                        .putExtra(Intent.EXTRA_INTENT, params.createIntent())
                                        .putExtra(Intent.EXTRA_TITLE, "Add photos")
                                        .putExtra(Intent.EXTRA_INITIAL_INTENTS, extras.toTypedArray()),
                                )
                                // Returning true tells the WebView that this code owns the
                                // callback and will answer it through pickLauncher.
                                true
                            } catch (_: Exception) {
                                fileCallback = null
                                callback.onReceiveValue(null)
                                false
                            }
                        }

                        // Grant the page's geolocation request right away if a
                        // location permission is held, else ask for one first.
                        override fun onGeolocationPermissionsShowPrompt(
                            origin: String,
                            callback: GeolocationPermissions.Callback,
                        ) {
                            // Either location permission is enough to grant the page's request at
                            // once.
                            val granted = ContextCompat.checkSelfPermission(
                                ctx, Manifest.permission.ACCESS_FINE_LOCATION,
                            ) == PackageManager.PERMISSION_GRANTED ||
                                ContextCompat.checkSelfPermission(
                                    ctx, Manifest.permission.ACCESS_COARSE_LOCATION,
                                ) == PackageManager.PERMISSION_GRANTED
                            if (granted) {
                                callback.invoke(origin, true, false)
                            } else {
                                // The origin and callback are kept until permLauncher reports the
                                // dialog's outcome.
                                geoCallback = origin to callback
                                permLauncher.launch(
                                    arrayOf(
                                        Manifest.permission.ACCESS_FINE_LOCATION,
                                        Manifest.permission.ACCESS_COARSE_LOCATION,
                                    ),
                                )
                            }
                        }
                    }

                    webViewClient = object : WebViewClient() {
                        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                            // Each new page load hides the offline overlay before any new error
                            // can show it again.
                            offline = false
                        }
                        override fun onReceivedError(
                            view: WebView, request: WebResourceRequest, err: WebResourceError,
                        ) {
                            // Only a failed main document counts as offline; failed images,
                            // scripts or other subresources leave the page visible.
                            if (request.isForMainFrame) offline = true
                        }
                        override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
                            // Runs after each navigation and keeps the BackHandler in step with
                            // the WebView's history.
                            canBack = view.canGoBack()
                        }
                        override fun shouldOverrideUrlLoading(
                            view: WebView, request: WebResourceRequest,
                        ): Boolean {
                            val host = request.url.host ?: ""
                            // A host counts as in-app if it equals the app's domain or ends with a
                            // dot plus that domain; a link with no host, such as a mail or phone
                            // link, gets an empty string and goes to the browser.
                            val inApp = host == "brickvale.example" || host.endsWith(".brickvale.example")
                            if (!inApp) {
                                openInBrowser(ctx, request.url.toString())
                                return true
                            }
                            // False lets the WebView load in-app links itself, keeping the session
                            // cookies it gained from the login call.
                            return false
                        }
                    }

                    // The reference is kept so the BackHandler can call goBack on this WebView.
                    webRef = this
                    // Uri.encode escapes the whole path, so "/homes?id=4" is sent as
                    // next=%2Fhomes%3Fid%3D4 and cannot add query parameters of its own.
                    loadUrl(
                        Api.site + Api.PREFIX + "/web-login?next=" + Uri.encode(path),
                        mapOf("Authorization" to "Bearer $tok"),
                    )
                }
            },
            // A WebView that leaves composition is destroyed, so its page and renderer go with it.
            onRelease = { it.destroy() },
        )

        // The overlay is drawn after the WebView in the same Box, so it covers the failed page.
        if (offline) {
            Column(
                Modifier.fillMaxSize().background(Color.White).padding(32.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("You are offline", fontWeight = FontWeight.Bold, fontSize = 20.sp)
                Spacer(Modifier.height(8.dp))
                Text(
                    "This page needs a connection. Your saved homes, messages and recent searches are still available from the menu below.",
                    color = Brand.muted,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(16.dp))
                // Setting token to null removes the WebView from composition, which destroys it
                // through onRelease; the bumped retry fetches a new token, and a fresh WebView
                // then loads the login URL again.
                Button(onClick = {
                    offline = false
                    token = null
                    error = ""
                    retry += 1
                }) { Text("Try again") }
            }
        }

        // The bar is hidden at 0 and at 100 and is shown as a fraction in between, so 45 becomes
        // 0.45.
        if (progress in 1..99) {
            LinearProgressIndicator(
                progress = { progress / 100f },
                modifier = Modifier.fillMaxWidth(),
                color = Brand.primary,
                trackColor = Color.Transparent,
            )
        }
    }
}
