/*
 * Mirrors the screen from a MediaProjection into an H.264 encoder and passes the encoded output to
 * callbacks. The constructor picks the output size. start builds the encoder, its input surface
 * and an auto-mirroring virtual display, then starts a drain thread. That thread sends config data
 * to onConfig, keeps it in lastConfig, and sends all other data to onFrame. keyFrame requests a
 * sync frame. stop clears running, then releases the display, codec and surface.
 */
package com.renmerel.phoneclone.screen

import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.projection.MediaProjection
import android.os.Bundle
import android.view.Surface

/**
 * MediaProjection -> H.264 surface encoder.
 */
class ScreenEncoder(
    private val projection: MediaProjection,
    screenW: Int,
    screenH: Int,
    private val dpi: Int,
    private val onConfig: (w: Int, h: Int, csd: ByteArray) -> Unit,
    private val onFrame: (key: Boolean, ptsUs: Long, data: ByteArray) -> Unit
) {
    val w: Int
    val h: Int
    private var codec: MediaCodec? = null
    private var display: VirtualDisplay? = null
    private var surface: Surface? = null
    @Volatile private var running = false
    @Volatile var lastConfig: ByteArray? = null

    init {
        // Cap the long edge at 720 and keep both sides even.
        val target = 720.0 / maxOf(screenW, screenH)
        val scale = minOf(1.0, target)
        // For example, 1440x2880 gives scale 0.25 and an output of 360x720. A 700x501 screen keeps
        // scale 1 and becomes 700x500, since odd sizes are rounded down to even.
        w = (screenW * scale).toInt() / 2 * 2
        h = (screenH * scale).toInt() / 2 * 2
    }

    fun start() {
        val fmt = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, w, h).apply {
            setInteger(
                MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
            )
            setInteger(MediaFormat.KEY_BIT_RATE, 800_000) // ~0.8 Mbps @ ~12 fps
            setInteger(MediaFormat.KEY_FRAME_RATE, 12)
            setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2)
            // Repeat the previous frame when no new frame arrives within 100 ms.
            setLong(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, 100_000)
        }
        val c = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
        c.configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        // The input surface has to be created after configure and before start, as MediaCodec
        // surface input requires.
        val surface = c.createInputSurface().also { this.surface = it }
        c.start()
        codec = c
        display =
            projection.createVirtualDisplay(
                "phone-clone-help", w, h, dpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, null
            )
        running = true
        // drain loops on the codec, so it runs on its own thread until stop clears running.
        Thread({ drain(c) }, "help-encoder").start()
    }

    private fun drain(c: MediaCodec) {
        val info = MediaCodec.BufferInfo()
        while (running) {
            // The 100 ms timeout lets the loop notice stop within about that time; a thrown error
            // counts as no buffer.
            val idx = runCatching { c.dequeueOutputBuffer(info, 100_000) }.getOrDefault(-1)
            if (idx >= 0) {
                // A codec stopped meanwhile gives no buffer.
                val buf = runCatching { c.getOutputBuffer(idx) }.getOrNull()
                // Buffers with no payload are released without any callback.
                if (buf != null && info.size > 0) {
                    val data = ByteArray(info.size)
                    buf.position(info.offset)
                    buf.get(data)
                    if ((info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        // lastConfig is @Volatile, so other threads see the latest config data.
                        lastConfig = data
                        onConfig(w, h, data)
                    } else {
                        onFrame((info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0,
                            info.presentationTimeUs, data)
                    }
                }
                // false releases the buffer without rendering it, because encoder output has no
                // surface to render to.
                runCatching { c.releaseOutputBuffer(idx, false) }
            }
        }
    }

    /** Asks the encoder for a fresh sync frame. */
    fun keyFrame() {
        runCatching {
            codec?.setParameters(Bundle().apply { putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0) })
        }
    }

    fun stop() {
        // running is cleared first so the drain loop exits on its next poll. The display is
        // released before the codec so it stops drawing into the codec's surface.
        running = false
        runCatching { display?.release() }
        display = null
        runCatching { codec?.stop() }
        runCatching { codec?.release() }
        codec = null
        surface?.release()
        surface = null
    }
}
