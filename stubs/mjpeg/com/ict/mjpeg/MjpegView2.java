/*
 * Stand-in for the MJPEG viewer library com.ict.mjpeg, which no registry serves: a small working
 * replacement with only the members that IncomingCallActivity calls.
 */
package com.ict.mjpeg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Plays an MJPEG stream on a SurfaceView: a thread of its own reads and decodes each frame and
 * draws it on the surface, while the surface gives a canvas.
 */
public class MjpegView2 implements Runnable {
	/** Display mode that scales each frame to fit the surface, keeping its aspect ratio */
	private static final int SIZE_BEST_FIT = 4;

	private final SurfaceHolder mHolder;
	private final Paint mFpsPaint = new Paint();
	private MjpegInputStream mIn = null;
	private MjpegInputStreamErrorListener mListener = null;
	private volatile boolean mRun = false;
	private int mDisplayMode = SIZE_BEST_FIT;
	private boolean mShowFps = false;

	public MjpegView2(Context context, SurfaceView surface) {
		mHolder = surface.getHolder();
		mFpsPaint.setColor(Color.WHITE);
		mFpsPaint.setTextSize(24);
	}

	public void setDisplayMode(int mode) {
		mDisplayMode = mode;
	}

	public void showFps(boolean show) {
		mShowFps = show;
	}

	public void seterrorlistener(MjpegInputStreamErrorListener listener) {
		mListener = listener;
	}

	/**
	 * Starts playing source.
	 */
	public void setSource(MjpegInputStream source) {
		mIn = source;
		mRun = true;
		new Thread(this, "MjpegView").start();
	}

	/**
	 * Ends playing; the stream is closed, which ends a read that waits for data.
	 */
	public void stopPlayback() {
		mRun = false;
		if (mIn != null) {
			try {
				mIn.close();
			} catch (IOException e) {
				// Closed already
			}
		}
	}

	@Override
	public void run() {
		MjpegInputStream in = mIn;
		long second = System.currentTimeMillis();
		int frames = 0;
		String fps = "";
		while (mRun) {
			try {
				byte[] frame = in.readMjpegFrame();
				Bitmap bm = BitmapFactory.decodeByteArray(frame, 0, frame.length);
				frames++;
				long now = System.currentTimeMillis();
				if (now - second >= 1000) {
					fps = frames + " fps";
					frames = 0;
					second = now;
				}
				// A frame that does not decode, or a surface without a canvas (none yet, or none at
				// all, as under Robolectric), is not drawn
				Canvas c = bm == null ? null : mHolder.lockCanvas();
				if (c != null) {
					try {
						c.drawColor(Color.BLACK);
						c.drawBitmap(bm, null, destRect(bm, c), null);
						if (mShowFps) {
							c.drawText(fps, 10, 30, mFpsPaint);
						}
					} finally {
						mHolder.unlockCanvasAndPost(c);
					}
				}
			} catch (IOException e) {
				if (mRun) {
					mRun = false;
					MjpegInputStreamErrorListener listener = mListener != null ? mListener : in.mListener;
					if (listener != null) {
						listener.ProcessError(String.valueOf(e.getMessage()));
					}
				}
			}
		}
	}

	/**
	 * The frame's place on the canvas: fitted in best-fit mode, else at its own size; centred.
	 */
	private Rect destRect(Bitmap bm, Canvas c) {
		int w = bm.getWidth();
		int h = bm.getHeight();
		if (mDisplayMode == SIZE_BEST_FIT) {
			float scale = Math.min((float) c.getWidth() / w, (float) c.getHeight() / h);
			w = Math.round(w * scale);
			h = Math.round(h * scale);
		}
		int left = (c.getWidth() - w) / 2;
		int top = (c.getHeight() - h) / 2;
		return new Rect(left, top, left + w, top + h);
	}
}
