/*
 * Stand-in for the MJPEG viewer library com.ict.mjpeg, which no registry serves: a small working
 * replacement with only the members that IncomingCallActivity calls.
 */
package com.ict.mjpeg;

/**
 * Told of an error that ended the playing of a stream.
 */
public interface MjpegInputStreamErrorListener {
	public void ProcessError(String errormsg);
}
