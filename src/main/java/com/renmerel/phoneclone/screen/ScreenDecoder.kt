/*
 * Decodes an H.264 stream onto a Surface with MediaCodec. configure must come first: it frees any
 * earlier codec, starts a new one at the given size and queues the codec config data. frame calls
 * made before configure are dropped. Each queued input also drains and renders every ready output.
 * Synchronized methods keep configure, frame and release from interleaving.
 */
package com.renmerel.phoneclone.screen

import android.media.MediaCodec
import android.media.MediaFormat
import android.view.Surface

/**
 * H.264 -> surface decoder for the viewer. The codec renders straight onto
 * the given surface.
 */
class ScreenDecoder(private val surface: Surface) {
    private var codec: MediaCodec? = null
    var w = 0
        private set
    var h = 0
        private set

    @Synchronized
    fun configure(width: Int, height: Int, csd: ByteArray) {
        release()
        w = width
        h = height
        val c = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
        val f = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height)
        runCatching {
            // Any failure to set the low-latency key is ignored, and configuration continues
            // without it.
            f.setInteger(MediaFormat.KEY_LOW_LATENCY, 1)
        }
        c.configure(f, surface, null, 0)
        c.start()
        codec = c
        queue(csd, 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG)
    }

    @Synchronized
    fun frame(data: ByteArray, ptsUs: Long, key: Boolean) {
        if (codec == null) return
        queue(data, ptsUs, if (key) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
    }

    private fun queue(data: ByteArray, ptsUs: Long, flags: Int) {
        val c = codec ?: return
        runCatching {
            // Waits up to 50 ms for an input buffer; if none frees up, this data is dropped, but
            // ready outputs are still drained.
            val idx = c.dequeueInputBuffer(50_000)
            if (idx >= 0) {
                val buf = c.getInputBuffer(idx)!!
                buf.clear()
                buf.put(data)
                c.queueInputBuffer(idx, 0, data.size, ptsUs, flags)
            }
            // Drain and render every ready output buffer to the surface right away.
            val info = MediaCodec.BufferInfo()
            while (true) {
                val out = c.dequeueOutputBuffer(info, 0)
                if (out < 0) break
                // true renders the buffer onto the surface.
                c.releaseOutputBuffer(out, true)
            }
        }
    }

    @Synchronized
    fun release() {
        runCatching { codec?.stop() }
        runCatching { codec?.release() }
        codec = null
    }
}
