/*
 * Drives one MediaCodec decoder per renderer. start asks the subclass for a Format, creates a
 * decoder by its MIME type, lets the subclass configure it, then spawns a thread that polls for
 * output and hands it back to the subclass. Input arrives on the caller's thread through
 * feedInputBuffer while output is handled on the drain thread, so both threads read codec and
 * running. stop clears running, waits up to 2 s for the drain thread and then releases the codec.
 * The error callback is static and shared by every renderer.
 */
package com.nortetec.play;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Base of the MediaCodec renderers. start creates and configures a decoder for the data source's
 * format and runs a thread that drains its output into processOutputFormat / processOutputBuffer;
 * feedInputBuffer queues one frame. Decoder failures go to the static DecodeCallBack.
 */
public abstract class MediaCodecRenderer {
    /**
     * Reported through DecodeCallBack when no decoder can be created or configured for the stream.
     */
    public static final int ERROR_DECODER_INIT = 10011;
    /**
     * 10 * 1000 microseconds is 10 ms, so an idle drain loop rechecks running about every 10 ms.
     */
    private static final long OUTPUT_TIMEOUT_US = 10 * 1000;

    /**
     * One listener for all renderers; volatile because start may report on a different thread from
     * the one that set it.
     */
    private static volatile DecodeCallBack sDecodeCallBack;

    protected int mId = 0;
    protected DataSource dataSource;
    /**
     * Toggled by pause and resume; this class only stores it, and its subclasses decide how to use
     * it.
     */
    protected volatile boolean rendering = true;

    private MediaCodec codec;
    private Thread outputThread;
    /**
     * True from a successful start until stop; both feedInputBuffer and the drain loop check it.
     */
    private volatile boolean running = false;

    public interface DecodeCallBack {
        void onErrorCallBack(int errorCode, String errorMsg);
    }

    public static void setDecodeCallBack(DecodeCallBack callBack) {
        sDecodeCallBack = callBack;
    }

    protected abstract Format getFormat(DataSource dataSource);

    protected abstract void configureCodec(MediaCodec codec, Format format);

    protected abstract String getTAG();

    protected abstract void processOutputFormat(MediaFormat mediaFormat);

    protected abstract boolean processOutputBuffer(MediaCodec codec, MediaCodec.BufferInfo bufferInfo, int bufferIndex);

    protected void setId(int id) {
        mId = id;
    }

    protected void setSurface(Surface surface) {
    }

    /**
     * Returns 0 when the decoder runs, -1 otherwise.
     */
    protected int start(DataSource dataSource) {
        // Kept even if start fails below.
        this.dataSource = dataSource;
        Format format = getFormat(dataSource);
        if (format == null) {
            SWLog.e(getTAG(), "id:" + mId + ", start, no format");
            return -1;
        }
        try {
            // No decoder for the MIME type, or a failing configure or start, lands in the catch:
            // the partly built codec is released and ERROR_DECODER_INIT is reported.
            codec = MediaCodec.createDecoderByType(format.sampleMimeType);
            configureCodec(codec, format);
            codec.start();
        } catch (Exception e) {
            SWLog.e(getTAG(), "id:" + mId + ", start decoder failed: " + e);
            releaseCodec();
            notifyError(ERROR_DECODER_INIT, e.toString());
            return -1;
        }
        // Set only after codec.start, so the drain thread never polls a decoder that has not
        // started.
        running = true;
        outputThread = new Thread(new Runnable() {
            @Override
            public void run() {
                drainOutput();
            }
        }, getTAG() + "-output-" + mId);
        outputThread.start();
        return 0;
    }

    protected void stop() {
        // Clearing running first lets drainOutput leave within one 10 ms poll. The codec is
        // released after the join so the thread is not using it, unless the 2 s join times out.
        running = false;
        if (outputThread != null) {
            try {
                outputThread.join(2000);
            } catch (InterruptedException ignored) {
            }
            outputThread = null;
        }
        releaseCodec();
    }

    protected void pause() {
        rendering = false;
    }

    protected void resume() {
        rendering = true;
    }

    /**
     * Queues the frame; false when the decoder has no free input buffer (or is not running), so
     * the caller keeps the frame and tries again.
     */
    protected boolean feedInputBuffer(DecoderInputBuffer buffer) {
        // Read once into a local so the null check and the calls below use the same reference.
        MediaCodec mediaCodec = codec;
        if (!running || mediaCodec == null || !buffer.haveData()) {
            return false;
        }
        // Timeout 0 returns at once with a negative index when no input buffer is free, and the
        // caller retries with the same frame.
        int index = mediaCodec.dequeueInputBuffer(0);
        if (index < 0) {
            return false;
        }
        ByteBuffer input = mediaCodec.getInputBuffer(index);
        input.clear();
        // The whole frame is copied in one put; a frame larger than the buffer makes put throw
        // BufferOverflowException.
        input.put(buffer.data);
        // Flags 0 queue every frame as plain data, never as end of stream or codec config.
        mediaCodec.queueInputBuffer(index, 0, buffer.data.length, buffer.timeUs, 0);
        return true;
    }

    protected ByteBuffer getOutputBuffer(int index) {
        return codec.getOutputBuffer(index);
    }

    /**
     * Entry i becomes key csd-i, so two buffers give csd-0 and csd-1; a null list leaves the
     * format unchanged.
     */
    protected void setCsdBuffers(MediaFormat format, List<byte[]> csdBuffers) {
        if (csdBuffers == null) {
            return;
        }
        for (int i = 0; i < csdBuffers.size(); i++) {
            format.setByteBuffer("csd-" + i, ByteBuffer.wrap(csdBuffers.get(i)));
        }
    }

    protected static void assertTrue(boolean expression) {
        if (!expression) {
            throw new IllegalStateException();
        }
    }

    private void drainOutput() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (running) {
            try {
                // INFO_TRY_AGAIN_LATER and the other negative codes fall through, so the loop
                // simply polls again.
                int index = codec.dequeueOutputBuffer(info, OUTPUT_TIMEOUT_US);
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    processOutputFormat(codec.getOutputFormat());
                } else if (index >= 0) {
                    processOutputBuffer(codec, info, index);
                }
            } catch (Exception e) {
                // Exceptions after stop cleared running are dropped. During a run they are logged,
                // and a 10 ms pause keeps a failing codec from spinning the loop.
                if (running) {
                    SWLog.e(getTAG(), "id:" + mId + ", drain output failed: " + e);
                    Util.sleep(10);
                }
            }
        }
    }

    /**
     * codec.stop can throw, for example on a codec that never started; that is ignored so that
     * release still runs.
     */
    private void releaseCodec() {
        if (codec != null) {
            try {
                codec.stop();
            } catch (Exception ignored) {
            }
            codec.release();
            codec = null;
        }
    }

    private static void notifyError(int errorCode, String errorMsg) {
        DecodeCallBack callBack = sDecodeCallBack;
        if (callBack != null) {
            callBack.onErrorCallBack(errorCode, errorMsg);
        }
    }
}
