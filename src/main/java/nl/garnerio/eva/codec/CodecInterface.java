package nl.garnerio.eva.codec;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This thread is responsible for reading H264 units, parsing them and
 * feeding them to the built-in Android H264 decoder.
 */
public class CodecInterface extends Thread {
	private static final String TAG = "DecoderThread";
	private Logger mLogger = null;					//!< The slf4j logger
	private MediaCodec mDecoder;					//!< Local instance of the Android media decoder
	private Surface mSurface;						//!< The surface provided by our activity
	private InputStream mIs = null;					//!< The local input stream (either a file from disk or network stream)
	private Socket mSocket = null;					//!< Client socket for network streams
	private String mLocation;						//!< The location of the stream, either a file, URL or host
	private int mPort;								//!< The remote port
	private int mFps = 25;							//!< The frame rate (fps)
	private int mHRes = 1280;						//!< Horizontal resolution
	private int mVRes = 720;						//!< Vertical resolution
	private int mBitrate = 17000000;				//!< Def. bitrate
	private HashMap<String, byte[]> mSetupInfo = null;	//!< Maps the res and bitrate to SPS/PPS params

	private static final int BLOCK_READ_SIZE = 4096;//!< Cache size of stream
	/**
	 * The buffer and its read position belong to this thread's stream alone.
	 */
	private byte[] mBuf = new byte[BLOCK_READ_SIZE + 4];
	private int mBytesRead = 0;				//!< Number of bytes in buffer
	/**
	 * -1 means nothing is cached, and the next read fills the cache from the stream.
	 */
	private int mBufLoc = -1;				//!< Location of sample data in buffer
	
	// -------------------- Constructor -----------------------
	
	/**
	 * @param surface The view to show the decompressed image
	 * @param location A file path, http URL or host name of the stream
	 * @param port The remote port used when location is a host name
	 */
	public CodecInterface(Surface surface, String location, int port) {
		setSurface(surface);
		mLocation = location;
		mPort = port;
		
		mLogger = LoggerFactory.getLogger(TAG);
		
		mSetupInfo = new HashMap<String, byte[]>();
		mSetupInfo.put("640_480_1000000",  new byte[] {
				  0,  0,  0,  1,  39,  100,  0,  31,
				-84, 43,  64, 80,  30, -48,  15,  18,
			    38,-96,  0,  0,   0,   1,  40, -18,
			     2, 92,-80});
		mSetupInfo.put("640_480_2000000",  new byte[] {
				  0,  0,  0,  1,  39,  100,  0,  31,
				-84, 43,  64, 80,  30, -48,  15,  18,
			    38,-96,  0,  0,   0,   1,  40, -18,
			     2, 92,-80});
		mSetupInfo.put("640_480_17000000", new byte[] {
				  0,  0,  0,  1,  39,  100,  0,  31,
				-84, 43,  64, 80,  30, -48,  15,  18,
				38,-96,  0,  0,   0,   1,  40, -18,
				 6,-14,-64});
		mSetupInfo.put("800_592_1000000",  new byte[] {
				  0,  0,  0,  1,  39,  100,  0,  31,
				-84, 43,  64, 100,  9, 116,  3, -60,
				-119,-88,  0,  0,   0,   1,  40, -18,
				 2, 92,-80});
		mSetupInfo.put("800_592_2000000",  new byte[] {
				  0,  0,  0,  1,  39,  100,  0,  31,
				-84, 43,  64, 100,  9, 116,  3, -60,
				-119,-88,  0,  0,   0,   1,  40, -18,
				 2, 92,-80});
		mSetupInfo.put("800_592_17000000", new byte[] {
				  0,  0,  0,  1,  39,  100,  0,  31,
				-84, 43,  64, 100,  9, 116,  3, -60,
				-119,-88,  0,  0,   0,   1,  40, -18,
				31, 44});
		mSetupInfo.put("1280_720_1000000",  new byte[] {
				  0,  0,  0,  1,  39,  100,  0,  31,
				-84, 43,  64, 40,   2,-35,   0,  -15,
				34, 106,  0,  0,   0,   1,  40, -18,
				 1, 55, 44});
		mSetupInfo.put("1280_720_2000000",  new byte[] {
				  0,  0,  0,  1,  39,  100,  0,  31,
				-84, 43,  64, 40,   2,-35,   0,  -15,
				34, 106,  0,  0,   0,   1,  40, -18,
				 2, 92,-80});
		mSetupInfo.put("1280_720_17000000", new byte[] {
				  0,  0,  0,  1,  39,  100,  0,  31,
				-84, 43,  64, 40,   2,-35,   0,  -15,
				34, 106,  0,  0,   0,   1,  40, -18,
				31, 44});
	}

	// --------------------- Public Methods -------------------

	/**
	 * Opens the stream and feeds its NAL units to the decoder until the
	 * end of the stream is reached or the thread is interrupted.
	 */
	@Override
	@SuppressLint("DefaultLocale")
	public void run() {
		setName("DecoderThread-" + getId());
		
		/* Open the input stream */
		parseLocation();
		if (mIs != null) {
			try {
				mDecoder = MediaCodec.createDecoderByType("video/avc");
			} catch (IOException e) {
				// The checked IOException is rethrown unchanged without being declared, and it
				// ends the thread.
				throw sneakyThrow(e);
			}
			MediaFormat mf = MediaFormat.createVideoFormat("video/avc", mHRes, mVRes);
			mLogger.debug("Starting video decoder thread with Res {}x{}, {} fps and bitrate {}",
					mHRes, mVRes, mFps, mBitrate);

			/* Load the pre-stored SPS and PPS params according to what's requested */
			String setup_key = String.format("%d_%d_%d", mHRes, mVRes, mBitrate);
			// Only resolution and bitrate pairs in mSetupInfo can be decoded. Any other pair is
			// logged and the thread ends without starting the decoder.
			if (mSetupInfo.containsKey(setup_key)) {
				// csd-0 gives the decoder its setup data before any stream data is queued, so the
				// first unit read from the stream can be queued as an ordinary frame.
				mf.setByteBuffer("csd-0", ByteBuffer.wrap(mSetupInfo.get(setup_key)));
				mDecoder.configure(mf, mSurface, null, 0);
				if (mDecoder != null) {
					mDecoder.start();
					ByteBuffer[] inputBuffers = mDecoder.getInputBuffers();
					mDecoder.getOutputBuffers();
					MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
					boolean isEOS = false;
					// This flag starts false and nothing sets it to true, so the codec-config
					// branch below is never taken.
					boolean first_time = false;
					long frameNo = 0;

					/* The main decoding loop */
					while (!Thread.interrupted()) {
						if (!isEOS) {
							// The wait is 10000 microseconds, so the loop keeps checking output
							// and interruption even when no input buffer is free.
							int inIndex = mDecoder.dequeueInputBuffer(10000);
							if (inIndex >= 0) {

								ByteBuffer buffer = inputBuffers[inIndex];
								int sampleSize = readSampleData(buffer);
								// A negative size means the stream has ended or broke. The end-of-stream
								// flag is queued once, and after that only output is drained.
								if (sampleSize < 0) {
									mLogger.debug("InputBuffer BUFFER_FLAG_END_OF_STREAM");
									mDecoder.queueInputBuffer(inIndex, 0, 0, 0,
											MediaCodec.BUFFER_FLAG_END_OF_STREAM);
									isEOS = true;
								} else {
									// Submit the first sample flagged as codec config data
									if (first_time) {
										mDecoder.queueInputBuffer(inIndex, 0, sampleSize, 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
										first_time = false;
									}
									else {
										// Last two params are timestamp and flag
										mDecoder.queueInputBuffer(inIndex, 0, sampleSize,
												1000000/mFps * frameNo, 0);
									}
									frameNo++;
								}
							}
						}

						int outIndex = mDecoder.dequeueOutputBuffer(info, 10000);
						switch (outIndex) {
						case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
							mLogger.trace("INFO_OUTPUT_BUFFERS_CHANGED");
							mDecoder.getOutputBuffers();
							break;
						case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
							mLogger.trace("New format " + 
									mDecoder.getOutputFormat());
							break;
						case MediaCodec.INFO_TRY_AGAIN_LATER:
							mLogger.trace("dequeueOutputBuffer timed out!");
							break;
						default:
							// Any index of zero or more is a decoded frame. It is drawn on the
							// surface and returned to the codec.
							mDecoder.releaseOutputBuffer(outIndex, true /* render to surface */);
						}

						// info is only filled when an output buffer was dequeued. The loop ends
						// once the decoder passes the end-of-stream flag through to its output.
						if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
							mLogger.debug("OutputBuffer BUFFER_FLAG_END_OF_STREAM");
							break;
						}
					}

					mDecoder.stop();
					mDecoder.release();
					try {
						/* Tidy up connections */
						mIs.close();
						if (mSocket != null)
							mSocket.close();
					} catch (IOException e) {
						mLogger.debug("Failed to close inputstream", e);
						e.printStackTrace();
					}
					Log.d(TAG, "Rendered " + frameNo + " NAL units");
				}
				else {
					mLogger.error("DecodeActivity", "Can't find video info!");
				}
			}
			else {
				mLogger.error("No such setup available: {}", setup_key);
			}
		}

	}

	/**
	 * Copies the next NAL unit from the stream into the given buffer.
	 * @return Number of bytes copied, or -1 at the end of the stream or when it cannot be read
	 */
	private int readSampleData(ByteBuffer buffer) {
		int bytes_returned = 0;
		buffer.clear();

		if (mIs != null) {
			boolean marker_seen = false;
			boolean nal_unit_read = false;

			/* Keep reading until the start code (0 0 0 1) of the next NAL unit is found */
			while (!nal_unit_read) {
				try {
					// -1 indicates the cache is empty
					if (mBufLoc == -1) {
						mBytesRead = mIs.read(mBuf, 0, BLOCK_READ_SIZE);
						mBufLoc = 0;
					}

					// A read of -1 means the stream ended while the cache was empty, so the caller
					// is told end of stream.
					if (mBytesRead == -1) {
						return -1;
					}

					/* Check if there's actual data */
					if (mBytesRead >= 4) {

						/* Scan the buffer, getting the bytes until we see a match of marker */
						int index;
						// The scan stops four bytes short of the end because each test reads
						// mBuf[index + 3]. The first start code seen is counted as part of the
						// unit; the second one ends it and is left in mBuf for the next call.
						for (index = mBufLoc; index < mBytesRead - 4; index++) {
							if (mBuf[index] == 0 && mBuf[index + 1] == 0 && mBuf[index + 2] == 0 && mBuf[index + 3] == 1) {
								if (marker_seen == true) {
									nal_unit_read = true;
									break;
								} else {
									marker_seen = true;
								}
							}

							bytes_returned++;
						}

						// Only the bytes scanned in this pass are copied. The start code that ends
						// the unit stays in mBuf and is read again as the start of the next unit.
						buffer.put(mBuf, mBufLoc, index - mBufLoc);
						mBufLoc = index;

						/* Copy the last remaining bytes to the start of the buffer */
						if (!nal_unit_read) {
							// Nothing in the block after this index has been copied yet, so its
							// last four bytes move to the front and are scanned again with the
							// next read. A start code split across two reads is still found, and
							// no byte is lost or sent twice.
							mBuf[0] = mBuf[mBytesRead - 4];
							mBuf[1] = mBuf[mBytesRead - 3];
							mBuf[2] = mBuf[mBytesRead - 2];
							mBuf[3] = mBuf[mBytesRead - 1];

							// The read fills from offset 4, after the four carried bytes, so mBuf
							// must hold BLOCK_READ_SIZE + 4 bytes. At end of stream read returns
							// -1, which gives 3 here; the next pass finds fewer than 4 bytes and
							// returns -1.
							mBytesRead = mIs.read(mBuf, 4, BLOCK_READ_SIZE) + 4;
							mBufLoc = 0;
						}
					} else {
						return -1;
					}

				} catch (IOException e) {
					e.printStackTrace();
					return -1;
				}
			}
		}

		return bytes_returned;
	}

	/**
	 * Detect whether to connect to other end or to stream from a pre-recorded file
	 */
	private void parseLocation() {
		if (mLocation.startsWith("/")) {
			try {
				mLogger.debug("Trying to open {} as a file", mLocation);
				mIs = new FileInputStream(mLocation);
			} catch (FileNotFoundException e) {
				mLogger.error("Failed: ", e);
			}
		} else if (mLocation.startsWith("http://")) {
			mLogger.debug("Trying to open {} as an http stream", mLocation);
			DefaultHttpClient client = new DefaultHttpClient();  
			HttpGet httpRequest = new HttpGet(mLocation);  


			try {   
				HttpResponse httpResponse = client.execute(httpRequest);   
				int stat = httpResponse.getStatusLine().getStatusCode();    

				// Any status other than 200 leaves mIs null, so run() returns without creating a
				// decoder.
				if (stat != HttpStatus.SC_OK)   
				{   
					mLogger.warn("Error => " + stat + " => for URL " + mLocation);  
					mIs = null;
					client.getConnectionManager().shutdown();
					return;
				}   

				HttpEntity httpEntity = httpResponse.getEntity();   
				mIs = httpEntity.getContent(); 

			} catch(IOException e) {   
				httpRequest.abort();   
				mLogger.error("Error for URL => {}", mLocation, e); 
			}
		}
		else {
			try {
				InetAddress ia = InetAddress.getByName(mLocation);
				mSocket = new Socket(ia, mPort);

				if (mSocket != null) {
					// A 64 KiB receive buffer is requested so that incoming data can queue up
					// while the decoder is busy.
					mSocket.setReceiveBufferSize(65536);
					mIs = mSocket.getInputStream();
				}
			} catch (UnknownHostException e) {
				mLogger.error("Failed to resolve host: ", e);
			} catch (IOException e) {
				mLogger.error("Failed to open input stream", e);
			}

		}
	}

	// ----------- Accessor and mutator methods -----------------

	public void setFps(int fps) {
		this.mFps = fps;
	}

	public void setHRes(int hRes) {
		mHRes = hRes;
	}

	public void setVRes(int vRes) {
		mVRes = vRes;
	}

	public void setBitrate(int bitrate) {
		mBitrate = bitrate;
	}

	public void setSurface(Surface surface) {
		this.mSurface = surface;
	}

	/**
	 * Rethrows a checked exception without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked, so the compiler treats the throwable as a RuntimeException.
		// The declared return type is never reached.
		throw (T) thrown;
	}
}
