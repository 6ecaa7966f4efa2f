/*
 * Stand-in for the MJPEG viewer library com.ict.mjpeg, which no registry serves: a small working
 * replacement with only the members that IncomingCallActivity calls.
 */
package com.ict.mjpeg;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A camera's HTTP MJPEG stream (multipart JPEG frames), read one JPEG frame at a time.
 */
public class MjpegInputStream extends BufferedInputStream {
	private static final int TIMEOUT = 5000;

	MjpegInputStreamErrorListener mListener = null;

	private MjpegInputStream(InputStream in) {
		super(in);
	}

	/**
	 * Connects to the stream at url.
	 * @return the stream, or null when it cannot be had
	 */
	public static MjpegInputStream read(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				conn.disconnect();
				return null;
			}
			return new MjpegInputStream(conn.getInputStream());
		} catch (IOException e) {
			return null;
		}
	}

	public void seterrorlistener(MjpegInputStreamErrorListener listener) {
		mListener = listener;
	}

	/**
	 * Reads the next frame: the bytes from a JPEG start marker (FF D8) to the end marker (FF D9),
	 * skipping the multipart headers in between.
	 */
	byte[] readMjpegFrame() throws IOException {
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		boolean inFrame = false;
		int prev = -1;
		for (int b = read(); b != -1; b = read()) {
			if (inFrame) {
				frame.write(b);
				if (prev == 0xFF && b == 0xD9) {
					return frame.toByteArray();
				}
			} else if (prev == 0xFF && b == 0xD8) {
				inFrame = true;
				frame.write(prev);
				frame.write(b);
			}
			prev = b;
		}
		throw new EOFException("End of MJPEG stream");
	}
}
