/*
 * Decodes video with MediaCodec straight onto a Surface, which must be supplied through setSurface
 * before configureCodec because it is passed to codec.configure. The codec format carries
 * codec-specific data, an estimated maximum input size and, where the API level allows, real-time
 * priority and low-latency mode. Each decoded buffer has its output format passed to the display's
 * renderer when that renderer is an SWRenderer2, is released for immediate display, reports a
 * decode time to the data source and, for the first frame, notifies the player.
 */
package com.nortetec.play;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Surface;

import java.util.LinkedList;

public class MediaCodecVideoRenderer extends MediaCodecRenderer {

    private static final String TAG = "MediaCodecVideoRenderer-j";

    private LinkedList<DecodeTimestamp> decodeTimeList = new LinkedList<>();
    private int totalDecodeTime = 0;
    private Surface surface = null;
    private SWPlayerHardImpl player = null;
    /**
     * Cleared after the first rendered frame and never set again here, so renderedFirstFrame fires
     * once per renderer instance.
     */
    private boolean firstFramePending = true;
    MediaCodecVideoRenderer(SWPlayerHardImpl player) {
        this.player = player;
    }

    private void renderOutputBuffer(MediaCodec codec, int bufferIndex, long presentationTimeUs) {
        TraceUtil.beginSection("releaseOutputBuffer");
        codec.releaseOutputBuffer(bufferIndex, true);
        TraceUtil.endSection();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void renderOutputBufferV21(MediaCodec codec, int bufferIndex, long presentationTimeUs, long releaseTimeNs) {
        TraceUtil.beginSection("releaseOutputBuffer");
        codec.releaseOutputBuffer(bufferIndex, releaseTimeNs);
        TraceUtil.endSection();
    }

    /**
     * For 1920x1080 this gives 120*68 macroblocks of 256 pixels = 2,088,960 pixels, times 3/4 =
     * 1,566,720 bytes; a return of -1 makes configureCodec leave KEY_MAX_INPUT_SIZE unset.
     */
    private static int getMaxInputSize(int width, int height) {
        if ("BRAVIA 4K 2015".equals(Build.MODEL)) {
            // Use the codec's default input size on this device.
            return -1;
        }

        // Attempt to infer a maximum input size from the format, rounding up to whole 16x16 macroblocks.
        int maxPixels = Util.ceilDivide(width, 16) * Util.ceilDivide(height, 16) * 16 * 16;
        // 4:2:0 frames take 1.5 bytes per pixel; assume a minimum compression ratio of 2.
        return maxPixels * 3 / 4;
    }

    @Override
    protected void setSurface(Surface surface) {
        this.surface = surface;
    }

    @Override
    protected Format getFormat(DataSource dataSource) {
        return dataSource.getVideoFormat();
    }

    @Override
    protected void configureCodec(MediaCodec codec, Format format) {
        int width = format.width;
        int height = format.height;

        // config mediacodec
        SWLog.i(TAG, "id:" + mId + ", configureCodec, width:" + format.width + ", height:" + format.height);
        MediaFormat videoFormat = MediaFormat.createVideoFormat(
                format.sampleMimeType, width, height);
        setCsdBuffers(videoFormat, format.initializationData);
        int maxInputSize = getMaxInputSize(format.width, format.height);
        if (maxInputSize > 0) {
            videoFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, maxInputSize);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            videoFormat.setInteger(MediaFormat.KEY_PRIORITY, 0 /* real-time priority */);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            videoFormat.setInteger(MediaFormat.KEY_LOW_LATENCY, 1);
        }
        codec.configure(videoFormat, surface, null, 0);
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
        MediaFormat outFormat;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From API 21 the format is read per buffer, so a mid-stream change in size or color
            // layout is picked up with the buffer it applies to.
            outFormat = codec.getOutputFormat(bufferIndex);
        } else {
            outFormat = codec.getOutputFormat();
        }
        if (player != null && player.getmSurfaceView() instanceof SWDisplay) {
            RendererBase rendererBase = ((SWDisplay)player.getmSurfaceView()).getRenderer();
            if (rendererBase instanceof SWRenderer2) {
                SWRenderer2 render2 = (SWRenderer2) rendererBase;
                render2.handlerFormate(outFormat);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // A release time of System.nanoTime() asks the codec to show the frame at once rather
            // than at a scheduled time.
            renderOutputBufferV21(codec, bufferIndex, 0L, System.nanoTime());
        } else {
            renderOutputBuffer(codec, bufferIndex, 0L);
        }

        // The current wall-clock time in milliseconds minus the buffer's presentationTimeUs field,
        // as the time is reported to the data source.
        int decodeTime =  (int)(System.currentTimeMillis() - bufferInfo.presentationTimeUs);
        dataSource.collectDecodeTime(decodeTime);
        if (firstFramePending) {
            firstFramePending = false;
            player.renderedFirstFrame();
        }
        return true;
    }

}
