/*
 * Plays a stream from a DataSource through MediaCodec renderers, doing the renderer and decode
 * work on a dedicated HandlerThread. start() creates the thread and PlayerHandler. Stream-change
 * callbacks from the data source post messages that create the audio and video renderers on
 * demand, and the first video start message begins a self-reposting decode loop that moves frames
 * from the data source into the video renderer. A watchdog message compares the last decode time
 * with a timeout and reports a disconnect to a listener that supports it. Caller threads hold lock
 * and the handler thread checks started; stop() posts a stop message and waits for the handler to
 * clear started.
 */
package com.nortetec.play;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

public class SWPlayerHardImpl extends SWPlayer  {

	
	private static final String TAG = "SWPlayerHardImpl-j";

	public static final int WAIT_OUTPUT_BUFFER = 10 * 1000;

	/**
	 * Message codes for PlayerHandler; each is posted to mHandler and handled on mThread.
	 */
	private static final int PLAYER_STOP = 1;

	private static final int PLAYER_AUDIOSTREAM_CHANGED = 10;
	private static final int PLAYER_VIDEOSTREAM_START = 11;
	private static final int PLAYER_VIDEOSTREAM_STOP = 12;

	private static final int PLAYER_DECODING = 20;

	private static final int PLAYER_RENDERED_FIRSTFRAME = 30;

	private static final int PLAYER_CHECK_NO_VIDEO = 40; // 检查没有视频时间已经过去多久

	private MediaCodecRenderer mAudioRenderer = null;
	private MediaCodecRenderer mVideoRenderer = null;

	/**
	 * Holds a frame the video renderer refused, so the next onDecode resubmits it before popping a
	 * new one.
	 */
	private DecoderInputBuffer mUnDecodeBuffer = new DecoderInputBuffer(null);
	private DecoderInputBuffer mInputBuffer = new DecoderInputBuffer(null);
	
	private OnAVStreamChangedListener mOnAVStreamChangedListener = new OnAVStreamChangedListener();

	private HandlerThread mThread = null;
	private Handler mHandler = null;
	

	/**
	 * Set on each start and stays true until that playback's first frame is rendered.
	 * Size-change callbacks are sent only after that.
	 */
	private boolean mRenderedFirstFrame	= true;

	/**
	 * Wall-clock milliseconds of the last frame handed to the video renderer; start sets it so the
	 * no-video check measures from playback start.
	 */
	private long mLastDecodeVideoTime = 0;


	public SWPlayerHardImpl(Context activity) {
		mActivity = activity;
		mId = SWRuntime.getInstance().genId();
		SWLog.i(TAG, "id:" + mId + ", new SWPlayerHardImpl");
	}

	/**
	 * Runs on the handler thread and handles at most one frame per call, then reposts itself:
	 * after 1 ms when a frame was fed or nothing was popped, 10 ms when the renderer refused the
	 * frame, and 20 ms after an exception. A negative pop result ends the loop without reposting.
	 */
	private void onDecode() {
		if (!started) {
			return;
		}

		int ret = -1;
		int nextTime = 1;

		// A held-back frame goes first, so frames keep their order after a refused feed.
		if(mUnDecodeBuffer.haveData()){
			mInputBuffer.copyFrom(mUnDecodeBuffer);
			mUnDecodeBuffer.reset();
			ret = 1;
		}else{
			ret = mDataSource.popVideoFrame(mInputBuffer, 10);
			if(ret < 0){
				return ;
			}
		}

		if(ret > 0) {
			try {
				if (mInputBuffer != null) {
					mInputBuffer.data = Util.addH264Heads(mInputBuffer.data);
				}

				// Stamped before the feed, so a refused frame still counts as video activity for
				// the watchdog.
				mLastDecodeVideoTime = System.currentTimeMillis();

				boolean feedOk = mVideoRenderer.feedInputBuffer(mInputBuffer);
				if (!feedOk) {
					mUnDecodeBuffer.copyFrom(mInputBuffer);
					nextTime = 10;
				}
			} catch (Exception e) {
				SWLog.e(TAG, "id:" + mId + ", onDecode, Exception:" + e.toString());
				// Drops any pending retry so a frame that threw is not resubmitted.
				mUnDecodeBuffer.reset();
				nextTime = 20;
			}
		}
		mHandler.sendEmptyMessageDelayed(PLAYER_DECODING, nextTime);
	}

	//DataSource先创建，播放时再设置DataSource
	@Override
	public void setDataSource(DataSource dataSource) {
		// Ignored while playing; the listener registration is what routes stream changes into the
		// handler.
		synchronized (lock) {
			if (started) {
				return;
			}

			mDataSource = dataSource;
			dataSource.setOnAudioStreamChangedListener(mOnAVStreamChangedListener);
			mDataSource.setOnVideoStreamChangedListener(mOnAVStreamChangedListener);
			mDataSource.setId(mId);
		}
	}
	/**
	 * 设置播放窗口，播放时再设置窗口
	 */
	@Override
	public void setDisplay(SWVideoDisplay display) {
		synchronized (lock) {
			if (started) {
				return;
			}

			if(display != null){
				mSurfaceView = display;
				display.init(DECODE_TYPE_HARD, mId);
			}else{
				SWLog.e(TAG, "id:" + mId + ", Display is null, attach fail");
			}
		}
	}

	/*
	 * return 0 ok; -1 error;
	 */
	@Override
	public int start() {
		synchronized (lock) {
			if (started) {
				return 0;
			}

			// Both a data source and a display are required; otherwise -1, or the data source's
			// own negative result is returned.
			if (mDataSource == null || mSurfaceView == null) {
				return -1;
			}
			SWLog.i(TAG, "id:" + mId + ", start");

			int ret = mDataSource.start();
			if (ret < 0) {
				return ret;
			}
			mSurfaceView.setKeyEventHandler(mDataSource.getKeyEventHandler());

			mThread = new HandlerThread("SWPlayerHardImpl_" + mId);
			mThread.start();
			mHandler = new PlayerHandler(mThread.getLooper());
			started = true;
			mRenderedFirstFrame = true;

			mLastDecodeVideoTime = System.currentTimeMillis();
			// The first no-video check fires one full timeout after start.
			mHandler.sendEmptyMessageDelayed(PLAYER_CHECK_NO_VIDEO, Util.getNoVideoDataTimeout());

			return ret;
		}
	}


	/*
	 * stop
	 */
	@Override
	public void stop() {
		synchronized (lock) {
			if (!started) {
				return;
			}

			mSurfaceView.setKeyEventHandler(null);

			if (mHandler != null){
				// PLAYER_STOP queues behind any pending messages; the handler clears started when
				// it reaches it.
				mHandler.sendEmptyMessage(PLAYER_STOP);
			}

			if(mDataSource != null){
				mDataSource.stop();
			}

			if (mHandler != null) {

				long checkTime = System.currentTimeMillis();
				// wait releases lock and polls every 10 ms; after 3000 ms without the handler
				// clearing started, stop clears it itself.
				while (started) {
					try {
						lock.wait(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (checkTime + 3000 < System.currentTimeMillis()) {
						started = false;
					}
				}
			}
			
			// With started false, the handler ignores any message still queued before the looper
			// quits.
			mThread.quit();

			if(mAudioRenderer != null){
				mAudioRenderer.stop();
				mAudioRenderer = null;
			}
			
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			if(mVideoRenderer != null){
				mVideoRenderer.stop();
				mVideoRenderer = null;
			}
		}
		
		SWLog.i(TAG, "id:" + mId + ", stop.");
	}

	@Override
	public void pause() {
		if(mAudioRenderer != null){
			mAudioRenderer.pause();
		}
		if(mVideoRenderer != null){
			mVideoRenderer.pause();
		}

		if(mHandler != null){
			mHandler.removeMessages(PLAYER_CHECK_NO_VIDEO);
		}
	}

	@Override
	public void audioPauseResume(boolean isResume) {
		super.audioPauseResume(isResume);

		if(mAudioRenderer != null){
			if(isResume){
				mAudioRenderer.resume();
			}else{
				mAudioRenderer.pause();
			}
		}
	}

	@Override
	public void resume() {
		if(mAudioRenderer != null){
			mAudioRenderer.resume();
		}
		if(mVideoRenderer != null){
			mVideoRenderer.resume();
		}
		// Restarts the watchdog with a full timeout.
		if(mHandler != null){
			mHandler.removeMessages(PLAYER_CHECK_NO_VIDEO);
			mHandler.sendEmptyMessageDelayed(PLAYER_CHECK_NO_VIDEO, Util.getNoVideoDataTimeout());
		}
	}

	@Override
	public SWVideoDisplay detachDisplay() {
		// Returns the detached display so the caller can reuse it, or null when none was attached.
		SWVideoDisplay display = null;
		if(mSurfaceView != null){
			display = mSurfaceView;
			display.resetVideoSize(0, 0);
			display.detach(mId);
			mSurfaceView = null;
		}

		SWLog.i(TAG, "id:" + mId + ", detachDisplay.");
		return display;
	}

	// release()接口调用后，该对象不可再用
	@Override
	public void release() {
		// After release the object cannot be reused; queued messages are removed before the thread
		// quits.
		if (mDataSource != null) {
			mDataSource.release();
			mDataSource.setOnAudioStreamChangedListener(null);
			mDataSource.setOnVideoStreamChangedListener(null);
			mDataSource = null;
		}
		if (mSurfaceView != null) {
			mSurfaceView.release();
			mSurfaceView = null;
		}

		if(mHandler != null){
			mHandler.removeCallbacksAndMessages(null);
			mHandler = null;
		}
		if(mThread != null){
			mThread.quit();
			mThread = null;
		}

		mOnAVStreamChangedListener = null;
		SWLog.i(TAG, "id:" + mId + ", release.");
	}

	private class PlayerHandler extends Handler {
		public PlayerHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// Every message, including delayed ones left from an earlier run, is ignored once
			// started is false.
			if(!started){
				return;
			}
			
			switch (msg.what) {
				case PLAYER_STOP:
					started = false;
					break;
				case PLAYER_AUDIOSTREAM_CHANGED:
					SWLog.i(TAG, "id:" + mId + ", PLAYER_AUDIOSTREAM_CHANGED");
					if(mAudioRenderer == null){
						mAudioRenderer = new MediaCodecAudioRenderer();
						mAudioRenderer.setId(mId);
						mAudioRenderer.start(mDataSource);
					}
					break;
				case PLAYER_VIDEOSTREAM_START:
					SWLog.i(TAG, "id:" + mId + ", PLAYER_VIDEOSTREAM_START");
					// Without a surface yet, the same message with the same size is reposted every
					// 10 ms until one appears.
					if(mSurfaceView == null || mSurfaceView.getSurface() == null){
						Message delayed_msg = mHandler.obtainMessage(PLAYER_VIDEOSTREAM_START, msg.arg1, msg.arg2);
						mHandler.sendMessageDelayed(delayed_msg, 10);
						break;
					}

					// The renderer is created once per video stream and starts the decode loop;
					// later start messages only update the size.
					if(mVideoRenderer == null){
						mVideoRenderer = new MediaCodecVideoRenderer(SWPlayerHardImpl.this);
						mVideoRenderer.setId(mId);
						mVideoRenderer.setSurface(mSurfaceView.getSurface());
						mVideoRenderer.start(mDataSource);
						mHandler.sendEmptyMessage(PLAYER_DECODING);
					}

					//设置视频窗口缩放
					if(mSurfaceView != null) {
						int video_width = msg.arg1;
						int video_height = msg.arg2;
						boolean changed = mSurfaceView.isVideoSizeChanged(video_width, video_height);

						// Before the first frame, size is reported through onRenderedFirstFrame
						// instead, so only later changes go to onVideoSizeChanged.
						if (!mRenderedFirstFrame && changed) {
							if (mOnVideoSizeChangedListener != null) {
								mOnVideoSizeChangedListener.onVideoSizeChanged(SWPlayerHardImpl.this, video_width, video_height);
							}
						}
					}
					break;
				case PLAYER_VIDEOSTREAM_STOP:
					SWLog.i(TAG, "id:" + mId + ", PLAYER_VIDEOSTREAM_STOP");
					if(mVideoRenderer != null){
						mVideoRenderer.stop();
						mVideoRenderer = null;
					}

					// Removing pending PLAYER_DECODING messages ends the decode loop.
					mHandler.removeMessages(PLAYER_DECODING);
					break;
				case PLAYER_DECODING:
					onDecode();
					break;
				case PLAYER_RENDERED_FIRSTFRAME:
					// Only the first rendered-frame message after each start reaches the listener.
					if(mRenderedFirstFrame){
						mRenderedFirstFrame = false;
						if (null != mOnVideoSizeChangedListener) {
							Format format = mDataSource.getVideoFormat();
							if(Util.isUseMouse()) {
								mDataSource.sendInputGameController(0, 0, 22, 0, 0, -10000, -10000, 0, 0);
							}
							mOnVideoSizeChangedListener.onRenderedFirstFrame(SWPlayerHardImpl.this, format.width, format.height);
						}
					}
					break;
				case PLAYER_CHECK_NO_VIDEO: {
					long time = System.currentTimeMillis();
					// Example: timeout 10000 and last decode 3000 ms ago gives span 3000, so the
					// check is reposted in 7000 ms; once span reaches the timeout the listener is
					// told and checking stops.
					long span = time - mLastDecodeVideoTime;
					long timeout = Util.getNoVideoDataTimeout();

					if (span >= timeout) {
						if (mOnVideoSizeChangedListener != null && mOnVideoSizeChangedListener instanceof SWDataSourceListener) {
							SWDataSourceListener dataSourceListener = (SWDataSourceListener)mOnVideoSizeChangedListener;
							Log.e(TAG, "no video data timeout: " + timeout);
							dataSourceListener.onDisconnected(10010);
						}
					} else {
						if (timeout > span && null != mHandler) {
							mHandler.sendEmptyMessageDelayed(PLAYER_CHECK_NO_VIDEO, timeout - span);
						}
					}
				}
				break;
				default:
					super.handleMessage(msg);
					break;
			}
		}
	}
	
	/**
	 * Only posts messages, so renderer creation and size handling run on the handler thread rather
	 * than on the data source's calling thread.
	 */
	private class OnAVStreamChangedListener implements DataSource.OnVideoStreamChangedListener, DataSource.OnAudioStreamChangedListener {

		public OnAVStreamChangedListener() {

		}

		@Override
		public void onAudioStreamChanged(DataSource dataSource) {
			if(mHandler != null){
				mHandler.sendEmptyMessageDelayed(PLAYER_AUDIOSTREAM_CHANGED, 5);
			}
		}

		@Override
		public void onVideoStreamChanged(DataSource datasource, int width, int height) {
			if(mHandler != null){
				Message msg = mHandler.obtainMessage(PLAYER_VIDEOSTREAM_START, width, height);
				mHandler.sendMessageDelayed(msg, 0);
			}
		}

		@Override
		public void onScreenRotation(DataSource ds, int rotation) {
			// With a context the orientation is set directly; otherwise the rotation is forwarded
			// to the listener.
			if (null != mActivity) {
				ScreenHelper.setScreenOrientation(mActivity, rotation);
			} else {
				if (null != mOnVideoSizeChangedListener) {
					mOnVideoSizeChangedListener.onScreenRotation(SWPlayerHardImpl.this, rotation);
				}
			}
		}
	}

	/**
	 * Posts to the handler so first-frame handling runs on the player thread; needs mHandler to
	 * exist, that is, after start.
	 */
	void renderedFirstFrame() {
		mHandler.sendEmptyMessage(PLAYER_RENDERED_FIRSTFRAME);
	}
}
