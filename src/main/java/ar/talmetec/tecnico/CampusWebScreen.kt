/*
 * Shows a campus web page inside a Compose screen, with a top bar holding back and close buttons
 * above a WebView. One WebView is created in the AndroidView factory and kept in webViewRef, so
 * the back gesture, the back button and disposal all act on that same instance. Links that fail
 * isAllowedCtmUrl are handed to an external app. Page loads refresh canGoBack, which drives the
 * subtitle. When the screen leaves composition, the view is torn down and the session is kept or
 * cleared according to AppSecurity.rememberSession.
 */
package ar.talmetec.tecnico

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import java.util.Locale

@SuppressLint("SetJavaScriptEnabled")
@Composable
fun CampusWebScreen(
    url: String,
    title: String,
    onClose: () -> Unit
) {
    // The application context is what AppSecurity receives, both here and in onDispose, while
    // startActivity uses the factory's ctx.
    val context = LocalContext.current.applicationContext
    val webViewRef = remember { mutableStateOf<WebView?>(null) }
    val canGoBack = remember { mutableStateOf(false) }

    // Each back press steps one page back through WebView history; for example, after two
    // in-campus navigations, two presses go back and a third calls onClose.
    BackHandler {
        if (webViewRef.value?.canGoBack() == true) webViewRef.value?.goBack() else onClose()
    }

    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // Repeats the BackHandler logic so the on-screen arrow and the system back gesture
            // behave the same way.
            IconButton(onClick = {
                if (webViewRef.value?.canGoBack() == true) webViewRef.value?.goBack() else onClose()
            }) {
                Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Atrás")
            }
            Column(modifier = Modifier.weight(1f)) {
                Text(text = title, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                Text(
                    text = if (canGoBack.value) "Navegando dentro de CTM" else "Campus Técnico CTM",
                    color = Color(0xFF666666),
                    fontSize = 11.sp
                )
            }
            IconButton(onClick = onClose) {
                Icon(Icons.Rounded.Close, contentDescription = "Cerrar")
            }
        }

        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { ctx ->
                WebView(ctx).apply {
                    // This is a static call, so it applies to every WebView in the process, not
                    // only this one.
                    WebView.setWebContentsDebuggingEnabled(false)
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    settings.databaseEnabled = false
                    settings.allowFileAccess = false
                    settings.allowContentAccess = false
                    settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                    settings.mediaPlaybackRequiresUserGesture = true
                    settings.userAgentString = settings.userAgentString + " CTM-Tecnico/0.4.3"
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        settings.safeBrowsingEnabled = true
                    }
                    val cookieManager = CookieManager.getInstance()
                    cookieManager.setAcceptCookie(true)
                    // The campus's own cookies are accepted, while cookies set by other sites
                    // inside this view are refused.
                    cookieManager.setAcceptThirdPartyCookies(this, false)
                    webViewClient = object : WebViewClient() {
                        // Returning false lets the WebView load the URL itself; returning true
                        // cancels the load and keeps the current page.
                        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                            val target = request.url
                            return if (target.isAllowedCtmUrl()) {
                                false
                            } else {
                                // Links outside the campus open in an external app
                                runCatching {
                                    ctx.startActivity(Intent(Intent.ACTION_VIEW, target))
                                }
                                true
                            }
                        }

                        override fun onPageFinished(view: WebView, loadedUrl: String) {
                            super.onPageFinished(view, loadedUrl)
                            // The update block only runs on recomposition, so in-page navigation
                            // would otherwise leave the subtitle out of date.
                            canGoBack.value = view.canGoBack()
                            // flush writes the in-memory cookies to persistent storage so the
                            // login survives a restart.
                            if (AppSecurity.rememberSession(context)) {
                                CookieManager.getInstance().flush()
                            }
                        }
                    }
                    loadUrl(url)
                    // Keeps the reference that BackHandler, the back button and onDispose all
                    // read.
                    webViewRef.value = this
                }
            },
            update = {
                webViewRef.value = it
                canGoBack.value = it.canGoBack()
            }
        )
    }

    DisposableEffect(Unit) {
        onDispose {
            webViewRef.value?.apply {
                stopLoading()
                webChromeClient = null
                // Swapping in a plain client detaches the anonymous one, which holds the Compose
                // state and the context, before destroy.
                webViewClient = WebViewClient()
                destroy()
            }
            webViewRef.value = null
            // The session is cleared only when remembering is turned off, after the view has been
            // destroyed.
            if (!AppSecurity.rememberSession(context)) {
                AppSecurity.clearCampusSession()
            }
        }
    }
}

// Only HTTPS links on the campus domain or its subdomains stay inside the WebView
private fun Uri.isAllowedCtmUrl(): Boolean {
    val scheme = scheme?.lowercase(Locale.ROOT)
    // URIs without a host, such as mailto: links, are rejected here and so open externally.
    val host = host?.lowercase(Locale.ROOT) ?: return false
    if (scheme != "https") return false
    // The leading dot in the suffix check rejects look-alike hosts such as xcampus.example.
    return host == "campus.example" || host.endsWith(".campus.example")
}
