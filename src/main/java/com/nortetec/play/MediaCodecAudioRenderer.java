/*
 * Decodes compressed audio, configured as ADTS AAC-LC, with MediaCodec and plays the PCM output
 * through an AudioTrack. configureCodec sets up both the codec and the track. start then launches
 * a feeder thread that starts the track, pops frames from the data source and hands them to the
 * codec through the base class, keeping any frame the codec refuses and retrying it. Decoded
 * buffers arriving in processOutputBuffer are written to the track and released. stop joins the
 * feeder thread, which stops and flushes the track, then stops the base renderer and releases the
 * track.
 */
package com.nortetec.play;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;

import java.nio.ByteBuffer;

public class MediaCodecAudioRenderer extends MediaCodecRenderer {

    private static final String TAG = "MediaCodecAudioRenderer-j";
    private AudioTrack audioTrack = null;

    private AudioTrackThread audioThread = null;
    /**
     * Staging copy for output below API 21, where AudioTrack.write accepts only a byte array and
     * not a ByteBuffer.
     */
    private byte[] preV21OutputBuffer = new byte[8192];
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private int writeOnLollipop(AudioTrack audioTrack, ByteBuffer byteBuffer, int size) {
        // WRITE_BLOCKING: the call returns only after the whole chunk is
        // queued, which paces the output loop.
        return audioTrack.write(byteBuffer, size, AudioTrack.WRITE_BLOCKING);
    }

    private int writePreLollipop(AudioTrack audioTrack, byte[] bytes, int size) {
        return audioTrack.write(bytes, 0, size);
    }

    @Override
    protected int start(DataSource dataSource) {
        // The feeder thread starts only when the base start returns 0, so a failed start leaves
        // audioThread null and stop skips the join.
        int ret = super.start(dataSource);
        if (ret == 0) {
            audioThread = new AudioTrackThread("AudioTrackThread-j");
            audioThread.start();
        }
        // Set whatever ret is, so playback begins paused or active according to
        // Util.isAudioResume().
        rendering = Util.isAudioResume();
        return ret;
    }

    @Override
    protected void stop() {
        // The thread is joined first so it stops feeding the codec and stops the track before the
        // base renderer shuts down and the track is released.
        if (audioThread != null) {
            audioThread.joinThread();
            audioThread = null;
        }
        super.stop();
        if (audioTrack != null) {
            audioTrack.release();
            audioTrack = null;
        }
    }

    @Override
    protected Format getFormat(DataSource dataSource) {
        return dataSource.getAudioFormat();
    }

    @Override
    protected void configureCodec(MediaCodec codec, Format format) {
        int channelCount = format.channelCount;
        int sampleRate = format.sampleRate;

        // If a track already exists this returns before codec.configure, so this call leaves the
        // codec unconfigured.
        if (audioTrack != null) {
            SWLog.e(TAG, "id:" + mId + ", Conflict with existing AudioTrack.");
            return;
        }

        SWLog.i(TAG, "id:" + mId + ", configureCodec, sampleRate:" + format.sampleRate + ", channelCount:" + format.channelCount);
        MediaFormat mediaFormat = MediaFormat.createAudioFormat(
                format.sampleMimeType, format.sampleRate, format.channelCount);
        mediaFormat.setInteger(MediaFormat.KEY_IS_ADTS, 1);
        mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        setCsdBuffers(mediaFormat, format.initializationData);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mediaFormat.setInteger(MediaFormat.KEY_PRIORITY, 0 /* real-time priority */);
        }
        codec.configure(mediaFormat, null, null, 0);

        // Only a count of exactly 2 maps to stereo; any other count, including 6, is treated as
        // mono.
        @SuppressLint("InlinedApi") int channelConfig = (channelCount == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO);
        @SuppressLint("InlinedApi") int encoding = AudioFormat.ENCODING_PCM_16BIT;
        // The track is built with exactly this minimum size, which keeps queued audio, and so
        // latency, as small as the platform allows.
        int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, encoding);
        SWLog.i(TAG, "id:" + mId + ", AudioTrack.getMinBufferSize: " + minBufferSize);

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AudioTrack.Builder trackBuilder = new AudioTrack.Builder();
                AudioAttributes audAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                        .build();
                AudioFormat.Builder formatBuilder = new AudioFormat.Builder()
                        .setEncoding(encoding)
                        .setSampleRate(sampleRate)
                        .setChannelMask(channelConfig);
                audioTrack = trackBuilder.setAudioAttributes(audAttributes)
                        .setAudioFormat(formatBuilder.build())
                        .setTransferMode(AudioTrack.MODE_STREAM)
                        .setBufferSizeInBytes(minBufferSize)
                        .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
                        .build();
            } else {
                // Below API 26 the deprecated constructor is used with the same stream type,
                // format, buffer size and streaming mode.
                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, encoding, minBufferSize, AudioTrack.MODE_STREAM);
            }
        } catch (IllegalArgumentException e) {
            // On this exception audioTrack stays null, and the feeder thread later logs the
            // missing track and exits without playing.
            SWLog.i(TAG, e.getMessage());
        }
    }

    @Override
    protected String getTAG() {
        return TAG;
    }

    @Override
    protected void processOutputFormat(MediaFormat mediaFormat)  {
    }

    @Override
    protected boolean processOutputBuffer(MediaCodec codec, MediaCodec.BufferInfo bufferInfo, int bufferIndex) {
        // The codec may fill only part of the buffer, so position and limit are narrowed to
        // offset..offset+size, and remaining() then gives exactly the PCM byte count.
        ByteBuffer outputBuffer = getOutputBuffer(bufferIndex);
        if (outputBuffer != null) {
            outputBuffer.position(bufferInfo.offset);
            outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            writeOnLollipop(audioTrack, outputBuffer, outputBuffer.remaining());
        } else {
            int size = outputBuffer.remaining();
            int position = outputBuffer.position();
            outputBuffer.get(preV21OutputBuffer, 0, size);
            // get() advances the position, so it is restored to leave the buffer as the codec
            // handed it out.
            outputBuffer.position(position);
            writePreLollipop(audioTrack, preV21OutputBuffer, size);
        }

        TraceUtil.beginSection("releaseOutputBuffer");
        // Released with render=false because audio buffers go to the AudioTrack, not to a surface.
        codec.releaseOutputBuffer(bufferIndex, false);
        TraceUtil.endSection();

        return true;
    }

    private class AudioTrackThread extends Thread {
        /**
         * Volatile so that the false written by joinThread on the stopping thread is seen by this
         * loop.
         */
        private volatile boolean keepAlive = true;
        public AudioTrackThread(String name) {
            super(name);
        }

        @Override
        public void run() {
            SWLog.i(TAG, "id:" + mId + ", AudioTrackThread");
            if (audioTrack == null) {
                SWLog.e(TAG, "id:" + mId + ", Conflict without AudioTrack.");
                return;
            }

            // A track whose construction failed reports a state other than STATE_INITIALIZED, and
            // playing it would fail, so the thread exits.
            if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                SWLog.e(TAG, "id:" + mId + ", Initialization of audio track failed.");
                return;
            }

            SWLog.i(TAG, "id:" + mId + ", AudioTrack.play.");
            try {
                audioTrack.play();
                assertTrue(audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING);
            } catch (Exception e) {
                SWLog.e(TAG, "id:" + mId + ", AudioTrack.play failed: " + e.toString());
                return;
            }

            // Upper bound in milliseconds that popAudioFrame may wait for a frame before returning
            // without data.
            final int timeWaitMs = 20;

            DataSource dataSource = MediaCodecAudioRenderer.this.dataSource;

            // dataLeft holds a frame the codec refused, so the next pass feeds it again before
            // popping anything new.
            DecoderInputBuffer dataLeft = new DecoderInputBuffer(null);
            DecoderInputBuffer frame = new DecoderInputBuffer(null);
            while (keepAlive) {
                try {
                    boolean sleep = false;
                    boolean haveData = false;
                    // A kept frame is moved into frame and dataLeft is cleared, so the same frame
                    // is never queued twice.
                    if (dataLeft.haveData()) {
                        frame.copyFrom(dataLeft);
                        dataLeft.reset();
                        haveData = true;
                    } else {
                        int size = dataSource.popAudioFrame(frame, timeWaitMs);
                        haveData = (size > 0);
                    }

                    // While not rendering, poll again right away without sleeping.
                    if (rendering) {
                        // Frames popped while rendering is false are neither fed nor kept, so
                        // audio arriving during a pause is dropped.
                        if (haveData) {
                            boolean written = feedInputBuffer(frame);
                            if (!written){
                                dataLeft.copyFrom(frame);
                            }
                            // The thread sleeps only when the codec had no free input buffer;
                            // after a successful feed it polls again at once.
                            sleep = !written;
                        } else {
                            sleep = true;
                        }
                    }

                    if (sleep) {
                        // 没有采集到数据或者缓冲bufIndex没有申请到
                        try {
                            Thread.sleep(5);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    // Any exception ends the loop, and the code after it still stops the track.
                    SWLog.e(TAG, "id:" + mId + ", AudioTrack running failed: " + e.toString());
                    break;
                }
            }

            SWLog.i(TAG, "id:" + mId + ", AudioTrack.stop.");
            try {
                // flush discards PCM still queued in the track, so nothing stale plays on the next
                // start.
                audioTrack.stop();
                audioTrack.flush();
            } catch (Exception e) {
                SWLog.e(TAG, "id:" + mId + ", AudioTrack.stop failed: " + e.toString());
            }
        }

        /**
         * Waits at most 2000 ms for the loop to see keepAlive=false and exit; an interrupt during
         * the wait is ignored.
         */
        public void joinThread() {
            keepAlive = false;
            try {
                join(2000);
            } catch (InterruptedException ie) {
            }
        }
    }
}
