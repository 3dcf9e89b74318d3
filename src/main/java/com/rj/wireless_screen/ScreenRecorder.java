/*
 * startRecord configures a surface-fed H.264 encoder, points a virtual display of the projection
 * at that surface, and starts a thread that runs the drain loop. The loop copies each output
 * buffer, keeps the latest codec-config buffer and sends the copy to whichever client is current.
 * setClient and resume let the owner switch receivers without restarting the encoder. quit only
 * clears a flag, and the drain thread does the teardown after its current wait.
 */
package com.rj.wireless_screen;

import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.os.Bundle;

import com.rj.wireless_screen.net.CastClient;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Encodes the screen as H.264 from a virtual display and writes every output buffer, codec
 * config first, to the client. Without a client the frames are dropped.
 */
public class ScreenRecorder implements Runnable {

    private int width;
    private int height;
    private int bitrate;
    private int dpi;
    private MediaProjection projection;
    /**
     * volatile because setClient runs on the main thread while the drain thread reads this field.
     */
    private volatile CastClient client;
    private MediaCodec encoder;
    private VirtualDisplay display;
    /**
     * The latest codec-config output, kept so that a later client can be sent it first.
     */
    private volatile byte[] codecConfig;
    /**
     * Cleared by quit from any thread. The drain loop rechecks it after every dequeue attempt.
     */
    private volatile boolean running = true;

    public ScreenRecorder(int width, int height, int bitrate, int dpi, MediaProjection projection, CastClient client) {
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
        this.dpi = dpi;
        this.projection = projection;
        this.client = client;
    }

    public void startRecord() throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        // An I-frame interval of 1 s at 30 fps puts a key frame about every 30 frames.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        encoder = MediaCodec.createEncoderByType("video/avc");
        // Configuration has to precede createInputSurface, which MediaCodec allows only between
        // configure and start.
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // Capture stopped by the system ends the recorder too.
        projection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                quit();
            }
        }, null);
        // The display renders straight into the encoder's input surface, so frames reach this
        // class only as encoded output.
        display = projection.createVirtualDisplay("screen_record", width, height, dpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, encoder.createInputSurface(), null, null);
        encoder.start();
        new Thread(this).start();
    }

    /**
     * The receiver needs the codec config before any frame, so a new client gets it first.
     */
    public void setClient(CastClient client) {
        if (codecConfig != null) {
            // The config goes out on the caller's thread before the field changes, so the drain
            // thread cannot send this client a frame ahead of it.
            client.send(codecConfig);
        }
        this.client = client;
    }

    /**
     * Asks the encoder for a key frame, so that a receiver can start decoding at once.
     */
    public void resume() {
        Bundle params = new Bundle();
        params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
        // Calling this needs a started recorder, since encoder is set only in startRecord.
        encoder.setParameters(params);
    }

    /**
     * Ends the drain thread, which then releases the encoder, the display and the projection.
     */
    public void quit() {
        running = false;
    }

    @Override
    public void run() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (running) {
            // A 10000 µs (10 ms) timeout means running is rechecked at least that often. Negative
            // results, such as a timeout or a format change, are skipped.
            int index = encoder.dequeueOutputBuffer(info, 10000);
            if (index < 0) continue;
            ByteBuffer buffer = encoder.getOutputBuffer(index);
            // For example, a buffer with offset 0 and size 4096 gives a 4096-byte array. The copy
            // lets the codec buffer be released right after sending.
            byte[] data = new byte[info.size];
            buffer.position(info.offset);
            buffer.get(data);
            // Config buffers are stored and also sent in order, so the current client sees them
            // where the encoder emitted them.
            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                codecConfig = data;
            }
            // The field is read once into a local, so a concurrent setClient cannot change the
            // target between the null check and the send.
            CastClient c = client;
            if (c != null) {
                c.send(data);
            }
            encoder.releaseOutputBuffer(index, false);
        }
        // Teardown runs on the drain thread after its last dequeue, so the encoder is never
        // released while the loop still uses it.
        encoder.stop();
        encoder.release();
        display.release();
        // Stopping the projection fires its onStop callback, which calls quit again. running is
        // already false, so that has no further effect.
        projection.stop();
    }
}
