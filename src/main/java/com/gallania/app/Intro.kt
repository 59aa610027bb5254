package com.gallania.app

import android.app.Activity
import android.content.Context
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.net.Uri
import android.provider.Settings
import android.view.Surface
import android.view.TextureView
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.compose.runtime.Composable
import kotlinx.coroutines.delay
import kotlin.math.min

// Startup film geometry — startup.mp4 is 1080x1920 portrait (9:16); the video
// is fitted inside the available area at this aspect ratio and centered.
private const val VIDEO_W = 1080f
private const val VIDEO_H = 1920f

/**
 * True when the system animator duration scale is 0 (animations turned off).
 * Any failure reading the setting counts as not reduced.
 */
fun reducedMotion(context: Context): Boolean = try {
    // A missing setting reads as 1f, meaning animations are on.
    Settings.Global.getFloat(
        context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f
    ) == 0f
} catch (_: Exception) {
    false
}

/**
 * Startup film: plays raw/startup.mp4 muted and immersive, then fades out and
 * calls [onFinished].
 * Interaction: tap anywhere to skip (after a 1.5s grace, so the first frames
 * are seen); a 9s hard cap guards a stuck/black file.
 */
@Composable
fun IntroFilm(onFinished: () -> Unit) {
    val context = LocalContext.current
    var started by remember { mutableStateOf(false) }
    var ending by remember { mutableStateOf(false) }
    var canSkip by remember { mutableStateOf(false) }

    // Safety net: not started by 3s => assume absent/black file and fade out.
    LaunchedEffect(Unit) { delay(3000); if (!started) ending = true }
    // Tap-skip grace period — tapping during the first 1.5s does nothing.
    LaunchedEffect(Unit) { delay(1500); canSkip = true }
    // Hard cap so a stuck player can never trap the splash screen.
    LaunchedEffect(Unit) { delay(9000); ending = true }

    // Fade out over 450ms; onFinished fires when the fade-out completes.
    val fade by animateFloatAsState(
        targetValue = if (ending) 0f else 1f,
        animationSpec = androidx.compose.animation.core.tween(450),
        label = "introFade",
        finishedListener = { if (ending) onFinished() },
    )

    // Immersive for the film's duration; system bars come back on exit.
    // Swiping reveals the bars temporarily.
    DisposableEffect(Unit) {
        // When the context is not an Activity, window is null. Every bar call below then becomes a
        // no-op and the film plays with the bars showing.
        val window = (context as? Activity)?.window
        val insets = window?.let { WindowCompat.getInsetsController(it, it.decorView) }
        insets?.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        insets?.hide(WindowInsetsCompat.Type.systemBars())
        // Bars are shown again whenever the film leaves composition, including when onFinished
        // removes it.
        onDispose { insets?.show(WindowInsetsCompat.Type.systemBars()) }
    }

    val interaction = remember { MutableInteractionSource() }
    // With a null indication, a tap skips the film without showing a ripple. Clicks are disabled
    // once ending starts, so tapping again has no effect.
    Box(
        Modifier.fillMaxSize().alpha(fade).background(Color.Black)
            .clickable(interactionSource = interaction, indication = null, enabled = canSkip && !ending) { ending = true },
    ) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // Fit 9:16 inside the box: compute the fit scale in px and convert
            // each axis back to dp, so the TextureView gets a centered rect of
            // the video's exact aspect.
            val d = LocalDensity.current
            // The smaller of the two ratios makes the whole frame fit. A 1080x2400 px box gives
            // min(1.0, 1.25) = 1.0, so the video is 1080x1920 px with 240 px of black above and
            // below.
            val scale = min(
                with(d) { maxWidth.toPx() } / VIDEO_W,
                with(d) { maxHeight.toPx() } / VIDEO_H,
            )
            val videoWidth = with(d) { (VIDEO_W * scale).toDp() }
            val videoHeight = with(d) { (VIDEO_H * scale).toDp() }
            AndroidView(
                factory = { ctx ->
                    var player: MediaPlayer? = null
                    TextureView(ctx).apply {
                        surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                            override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
                                try {
                                    // The player is kept in a var outside the listener so the
                                    // destroyed callback can reach and release it.
                                    player = MediaPlayer().apply {
                                        setSurface(Surface(st))
                                        setDataSource(ctx, Uri.parse("android.resource://${ctx.packageName}/${R.raw.startup}"))
                                        setVolume(0f, 0f) // muted playback
                                        isLooping = false // plays once
                                        // Playback starts only once prepareAsync reports ready.
                                        // Setting started here is what stops the 3s safety net
                                        // from firing.
                                        setOnPreparedListener { started = true; it.start() }
                                        setOnCompletionListener { ending = true }
                                        // Decode/stream error: end the film instead of waiting for the hard cap.
                                        setOnErrorListener { _, _, _ -> ending = true; true }
                                        // Preparing asynchronously keeps the UI thread free.
                                        // Errors arrive through the error listener rather than as
                                        // a thrown exception.
                                        prepareAsync()
                                    }
                                } catch (_: Exception) {
                                    ending = true // unplayable asset -> fade out, never a stuck splash
                                }
                            }
                            override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {}
                            override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
                                // Release here because nothing else holds the player. Nulling it
                                // means a repeated callback cannot release the same instance
                                // twice.
                                try { player?.release() } catch (_: Exception) {}
                                player = null
                                // Returning true lets the TextureView release the SurfaceTexture
                                // itself.
                                return true
                            }
                            override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
                        }
                    }
                },
                modifier = Modifier.align(Alignment.Center)
                    .size(videoWidth, videoHeight),
            )
        }
        // Skip cue once the grace window has passed.
        if (canSkip && !ending) {
            // The cue is only visible between the 1.5s grace mark and the start of the fade.
            Text(
                "Tap to skip", Modifier.align(Alignment.BottomCenter)
                    .navigationBarsPadding().padding(bottom = 18.dp),
                color = Color(0x66FFFFFF), fontSize = 12.sp,
            )
        }
    }
}
