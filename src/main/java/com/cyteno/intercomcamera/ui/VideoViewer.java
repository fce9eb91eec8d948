package com.cyteno.intercomcamera.ui;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Plays the live preview stream with the platform MediaPlayer on this surface. Its handler gets
 * arg1 1002 once layoutW and layoutH fit the video to the screen, and arg1 1001 when the stream
 * ends or fails.
 */
public class VideoViewer extends SurfaceView implements SurfaceHolder.Callback {
	public static final int MESSAGE_END_REACHED = 1001;
	public static final int MESSAGE_LAYOUT = 1002;

	public int layoutW;
	public int layoutH;

	Handler handler;
	MediaPlayer mediaPlayer;

	public VideoViewer(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	void sendMessage(int arg1, int delayMs) {
		if (handler == null) return;
		Message message = handler.obtainMessage();
		message.arg1 = arg1;
		handler.sendMessageDelayed(message, delayMs);
	}

	/**
	 * autoPlay starts the stream once it is prepared; endNoticeDelayMs is how long the end or the
	 * failure of the stream waits before it is reported; playback starts at startPositionMs.
	 */
	public void createPlayer(String url, final boolean autoPlay, final int endNoticeDelayMs, final int startPositionMs) {
		releasePlayer();
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				int width = mp.getVideoWidth();
				int height = mp.getVideoHeight();
				if (width > 0 && height > 0) {
					DisplayMetrics metrics = getResources().getDisplayMetrics();
					float scale = Math.min((float) metrics.widthPixels / width, (float) metrics.heightPixels / height);
					layoutW = (int) (width * scale);
					layoutH = (int) (height * scale);
					sendMessage(MESSAGE_LAYOUT, 0);
				}
				if (startPositionMs > 0) mp.seekTo(startPositionMs);
				if (autoPlay) mp.start();
			}
		});
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				sendMessage(MESSAGE_END_REACHED, endNoticeDelayMs);
			}
		});
		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				sendMessage(MESSAGE_END_REACHED, endNoticeDelayMs);
				return true;
			}
		});
		try {
			mediaPlayer.setDataSource(url);
			if (getHolder().getSurface() != null && getHolder().getSurface().isValid()) mediaPlayer.setDisplay(getHolder());
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			sendMessage(MESSAGE_END_REACHED, endNoticeDelayMs);
		}
	}

	public void releasePlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (mediaPlayer != null) mediaPlayer.setDisplay(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mediaPlayer != null) mediaPlayer.setDisplay(null);
	}
}
