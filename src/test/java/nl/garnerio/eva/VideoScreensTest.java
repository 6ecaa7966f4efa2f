/*
 * Routes the app's binding to EVASystemService to a main-looper Handler that records each
 * message's what and keeps the reply messenger a screen registers with. It also swaps the
 * video/avc codec for one that records every non-empty input buffer and counts configure calls.
 * Screens start from a ShowUI intent carrying camIP and serverVideo. Their streams come from a
 * local HttpServer, while the decoder tests run CodecInterface threads straight over temp files or
 * a raw socket. The test units carry bytes that identify them, so the decoder's input can be
 * checked against what was sent, either in order or, for concurrent decoders, as a sorted list.
 */
package nl.garnerio.eva;

import static nl.garnerio.eva.SystemServiceTest.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaFormat;
import android.media.MediaCrypto;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaCodec;

import nl.garnerio.eva.codec.CodecInterface;

/**
 * The call screen's MJPEG stream, the H.264 video screen and its decoder thread, with the door
 * camera served on loopback. The service's side of the screens is recorded here.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoScreensTest {
	private final Application mApp = RuntimeEnvironment.getApplication();
	/**
	 * The what of every message the screens sent to the service, in arrival order; copy-on-write
	 * because decoder and screen threads are read alongside the main looper.
	 */
	private final List<Integer> mToService = new CopyOnWriteArrayList<Integer>();
	/** The messenger a screen registered with the service */
	private Messenger mScreen;
	/**
	 * The HTTP server of the current test, if any; tearDown stops it so the next test can bind
	 * port 8080 again.
	 */
	private HttpServer mCamera;
	/** What the decoder was given, one NAL unit a buffer */
	private final List<byte[]> mDecoded = new CopyOnWriteArrayList<byte[]>();
	/**
	 * How many times any decoder was configured; a codec that never gets its format stays at 0.
	 */
	private final AtomicInteger mConfigured = new AtomicInteger();

	@Before
	public void setUp() {
		// Stands in for the service's messenger: it runs on the main looper, so messages reach it
		// only when that looper is idled or the test waits.
		Handler service = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// What 1 is the registration message, whose replyTo is the screen's own messenger;
				// later tests send HIDE_UI through it.
				if (msg.what == 1) {
					mScreen = msg.replyTo;
				}
				mToService.add(msg.what);
			}
		};
		// Any bindService to EVASystemService now connects to the handler above rather than to a
		// running service.
		shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, EVASystemService.class),
				new Messenger(service).getBinder());
		// 512-byte buffers fit every unit of the video screen test, the largest of which is 500
		// bytes; the decoder tests install 8192-byte buffers themselves.
		decoder(512);
	}

	@After
	public void tearDown() {
		if (mCamera != null) {
			mCamera.stop(0);
		}
	}

	/** Puts a decoder for video/avc with input buffers of size bytes in place, recording its input */
	private void decoder(int size) {
		// Input and output buffers are both size bytes, so a NAL unit larger than size cannot be
		// queued in one buffer.
		ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(size, size,
				new ShadowMediaCodec.CodecConfig.Codec() {
					@Override
					public void process(ByteBuffer in, ByteBuffer out) {
						// Copies exactly the bytes the decoder queued, from the buffer's position
						// to its limit, so each recorded array is one unit.
						byte[] unit = new byte[in.remaining()];
						in.get(unit);
						// Empty buffers, such as an end-of-stream marker, are not recorded, so
						// mDecoded holds only real units.
						if (unit.length > 0) {
							mDecoded.add(unit);
						}
					}

					@Override
					public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
						mConfigured.incrementAndGet();
					}
				}));
	}

	/**
	 * A 64x48 JPEG whose filled strip is shade pixels wide, so successive frames differ; shade 0
	 * fills nothing.
	 */
	private static byte[] jpeg(int shade) throws IOException {
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		image.getGraphics().fillRect(0, 0, shade, 48);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	/**
	 * The intent the screens need to show at all; without the ShowUI action the video screen
	 * closes, as videoScreenWithoutActionCloses shows.
	 */
	private static Intent showUI(Class<? extends Activity> screen, String camIP, boolean serverVideo) {
		return new Intent(RuntimeEnvironment.getApplication(), screen).setAction("ShowUI")
				.putExtra("camIP", camIP).putExtra("serverVideo", serverVideo);
	}

	@Test
	public void callScreenPlaysCameraStreamReconnectsAndHidesOnRequest() throws Exception {
		AtomicInteger connections = new AtomicInteger();
		// Bound to the fixed port 8080, because the screen builds its webcam URL from camIP alone,
		// as the assertion on getWebcamURL below shows.
		mCamera = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
		mCamera.createContext("/", exchange -> {
			int connection = connections.incrementAndGet();
			exchange.getResponseHeaders().add("Content-Type", "multipart/x-mixed-replace;boundary=frame");
			// A length of 0 makes the response chunked with no set end, so the stream lasts until
			// this handler stops writing.
			exchange.sendResponseHeaders(200, 0);
			// For the first connection the loop writes frames 0 and 1 and then closes the body,
			// which makes the screen reconnect; from the second on it writes until a write fails.
			try (OutputStream out = exchange.getResponseBody()) {
				// The first stream breaks after two frames
				for (int frame = 0; connection > 1 || frame < 2; frame++) {
					byte[] jpeg = jpeg(frame % 64);
					out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n").getBytes());
					out.write(jpeg);
					out.write("\r\n".getBytes());
					out.flush();
					// 50 ms between frames keeps the stream going slowly enough that the screen
					// reads it as a live camera rather than one burst.
					Thread.sleep(50);
				}
			} catch (IOException | InterruptedException e) {
				// The screen stopped playing
			}
		});
		mCamera.start();

		ActivityController<IncomingCallActivity> screen =
				Robolectric.buildActivity(IncomingCallActivity.class, showUI(IncomingCallActivity.class, "127.0.0.1", true)).setup();
		// camIP is also saved in the EVA preferences as camip, the value the assertion below reads
		// back.
		IncomingCallActivity call = screen.get();
		assertEquals(View.VISIBLE, call.findViewById(R.id.mainLayout).getVisibility());
		assertEquals(View.VISIBLE, call.findViewById(R.id.pickupButton).getVisibility());
		assertEquals("127.0.0.1", mApp.getSharedPreferences("EVA", 0).getString("camip", null));
		assertEquals("http://127.0.0.1:8080/?action=stream", ((EVAMainContext) mApp).getWebcamURL());

		// A second connection proves the screen reopened the stream after the first one ended.
		await("the stream to be read again", () -> connections.get() >= 2);
		await("the screen's registration", () -> mScreen != null);
		// HIDE_UI is sent the way the service would send it, through the messenger the screen
		// registered, not by calling the activity.
		mScreen.send(Message.obtain(null, IncomingCallActivity.HIDE_UI));
		// Delivers the message on the main looper so the screen can act on it before the finishing
		// check.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(call.isFinishing());
	}

	@Test
	public void callScreenWithoutCameraAddressCloses() {
		IncomingCallActivity call = Robolectric.buildActivity(IncomingCallActivity.class,
				showUI(IncomingCallActivity.class, "1.2.3.4", true)).setup().get();
		assertTrue(call.isFinishing());
	}

	/** NAL units of the given sizes, each with its start code */
	private static byte[][] nalUnits(int... sizes) {
		// Each size must be at least 4, because the first four bytes become the start code.
		byte[][] units = new byte[sizes.length][];
		for (int i = 0; i < sizes.length; i++) {
			units[i] = new byte[sizes[i]];
			// Unit i is filled with byte i+2, never 0 or 1 for these small counts, so no start
			// code can appear inside a body and the units differ from one another.
			Arrays.fill(units[i], (byte) (i + 2));
			// The first four bytes become 00 00 00 01.
			units[i][3] = 1;
			units[i][0] = units[i][1] = units[i][2] = 0;
		}
		return units;
	}

	private static byte[] stream(byte[][] units) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] unit : units) {
			out.write(unit, 0, unit.length);
		}
		return out.toByteArray();
	}

	@Test
	public void videoScreenFeedsCameraNalUnitsToDecoderAndHidesOnRequest() throws Exception {
		// Every size is under the 512-byte buffers from setUp; the closing 100-byte unit is the
		// one expected to stay unqueued.
		byte[][] units = nalUnits(300, 500, 20, 480, 100);
		byte[] body = stream(units);
		// Port 0 lets the system pick a free port; the camera URL below carries it.
		mCamera = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mCamera.createContext("/", exchange -> {
			// A fixed length of body.length means the stream ends right after the last unit, which
			// is how that unit ends without a start code after it.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		mCamera.start();
		String camera = "http://127.0.0.1:" + mCamera.getAddress().getPort() + "/";

		ActivityController<VideoActivity> screen =
				Robolectric.buildActivity(VideoActivity.class, showUI(VideoActivity.class, camera, true)).setup();
		assertEquals(View.VISIBLE, screen.get().findViewById(R.id.pickupButton).getVisibility());
		SurfaceView video = (SurfaceView) screen.get().findViewById(R.id.video);
		// The test calls each registered callback's surfaceCreated itself, then emits a 1280x720
		// change, which gives the screen a surface to decode to.
		for (SurfaceHolder.Callback callback : shadowOf(video).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(video.getHolder());
		}
		shadowOf(video).getFakeSurfaceHolder().emitSurfaceChanged(0, 1280, 720);

		// The last unit ends with the stream, and is not queued
		await("the decoder's input", () -> mDecoded.size() >= units.length - 1);
		// Checks the units in order and byte for byte, start codes included.
		for (int i = 0; i < units.length - 1; i++) {
			assertArrayEquals("unit " + i, units[i], mDecoded.get(i));
		}
		await("the screen's registration", () -> mScreen != null);
		mScreen.send(Message.obtain(null, VideoActivity.HIDE_UI));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.get().isFinishing());
		// Takes the finishing screen through the rest of its lifecycle so its decoder thread and
		// connection are shut down.
		screen.pause().stop().destroy();
	}

	@Test
	public void videoScreenForUserVideoHidesButtonsAndAsksServiceForVideo() {
		VideoActivity screen = Robolectric.buildActivity(VideoActivity.class,
				showUI(VideoActivity.class, "127.0.0.1", false)).setup().get();
		// With serverVideo false the pickup button is hidden rather than shown.
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.pickupButton).getVisibility());
		// What 6 is the request the screen sends the service for the user's video.
		await("the request for video", () -> mToService.contains(6));
	}

	@Test
	public void screensWithoutServiceDropButtonPressesAndPauseQuietly() {
		// The call screen for the user's own video (it closes: no camera address) and the video screen
		ActivityController<IncomingCallActivity> call =
				Robolectric.buildActivity(IncomingCallActivity.class, showUI(IncomingCallActivity.class, null, false)).setup();
		// The video screen is set up with the service still bound; the null messenger below then
		// simulates losing it.
		ActivityController<VideoActivity> video =
				Robolectric.buildActivity(VideoActivity.class, showUI(VideoActivity.class, "127.0.0.1", true)).setup();
		((EVAMainContext) mApp).setSystemServiceMessenger(null);
		// Clears the registration and any other messages from setup, so only messages sent after
		// the messenger was dropped are counted.
		mToService.clear();

		for (Activity screen : new Activity[] { call.get(), video.get() }) {
			// A bare ACTION_DOWN at 0,0 reaches each pickup button's touch handling.
			screen.findViewById(R.id.pickupButton).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		}
		// The call screen has already finished, so it is only paused; the video screen goes
		// through the full teardown.
		call.pause();
		video.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		// Nothing reached the service, and the steps above threw nothing.
		assertTrue(mToService.isEmpty());
	}

	@Test
	public void videoScreenWithoutActionCloses() {
		VideoActivity screen = Robolectric.buildActivity(VideoActivity.class).setup().get();
		assertTrue(screen.isFinishing());
	}

	/** A file of the given units */
	private static String file(byte[][] units) throws IOException {
		// A fresh temp file for each call, deleted when the JVM exits.
		File file = File.createTempFile("camera", ".h264");
		file.deleteOnExit();
		// Its path goes where CodecInterface otherwise takes a host, and the decoder tests pair it
		// with port 0.
		Files.write(file.toPath(), stream(units));
		return file.getPath();
	}

	/** Runs the decoder threads at hRes x 720, 1 Mbit/s, all at once, to their ends */
	private static void decode(int hRes, CodecInterface... decoders) throws Exception {
		// Every thread is configured and started before any is joined, so several decoders run at
		// the same time.
		for (CodecInterface decoder : decoders) {
			decoder.setHRes(hRes);
			decoder.setVRes(720);
			decoder.setBitrate(1000000);
			decoder.start();
		}
		for (CodecInterface decoder : decoders) {
			// Waits at most 10 s per thread; a thread still running after that fails the test
			// instead of hanging it.
			decoder.join(10000);
			assertFalse("decoder thread still running", decoder.isAlive());
		}
	}

	@Test
	public void decoderSplitsUnitsAtStartCodesAcrossReads() throws Exception {
		// 8192-byte buffers, so the 5000-byte unit fits in one input buffer.
		decoder(8192);
		// The second start code spans bytes 4094-4097, across the first two 4096-byte reads
		byte[][] units = nalUnits(4094, 5000, 7, 300);
		decode(1280, new CodecInterface(null, file(units), 0));
		// One configure call for the whole stream, not one per read or per unit.
		assertEquals(1, mConfigured.get());
		assertEquals(units.length - 1, mDecoded.size());
		for (int i = 0; i < units.length - 1; i++) {
			assertArrayEquals("unit " + i, units[i], mDecoded.get(i));
		}
	}

	@Test
	public void twoDecodersAtOnceEachFeedTheirOwnUnits() throws Exception {
		// Both threads share this one recording codec, so their units interleave in mDecoded.
		decoder(8192);
		byte[][] first = nalUnits(3000, 5000, 7000, 6000, 100);
		byte[][] second = nalUnits(4500, 2500, 6500, 5500, 100);
		// Unit i of both files has the same fill byte, but the sizes differ pairwise, so each
		// expected entry is distinct; the 100-byte closing units are never queued.
		decode(1280, new CodecInterface(null, file(first), 0), new CodecInterface(null, file(second), 0));
		// Each unit as its size and a hash of its bytes, in no order
		List<String> expected = new ArrayList<String>();
		for (int i = 0; i < first.length - 1; i++) {
			expected.add(first[i].length + ":" + Arrays.hashCode(first[i]));
			expected.add(second[i].length + ":" + Arrays.hashCode(second[i]));
		}
		List<String> decoded = new ArrayList<String>();
		for (byte[] unit : mDecoded) {
			decoded.add(unit.length + ":" + Arrays.hashCode(unit));
		}
		// Sorting both lists compares them as multisets, which ignores how the two threads
		// interleaved.
		Collections.sort(expected);
		Collections.sort(decoded);
		assertEquals(expected, decoded);
	}

	@Test
	public void decoderEndsWhenItsStreamBreaks() throws Exception {
		// Backlog 1 on loopback is enough for the single decoder connection.
		try (ServerSocket camera = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			CodecInterface decoder = new CodecInterface(null, "127.0.0.1", camera.getLocalPort());
			// Accepts only once, sends two complete units, and then drops the connection.
			new Thread(() -> {
				try (Socket stream = camera.accept()) {
					stream.getOutputStream().write(stream(nalUnits(300, 500)));
					stream.setSoLinger(true, 0);	// the connection is reset
				} catch (IOException e) {
					throw new AssertionError(e);
				}
			}).start();
			// Passes only if the decoder thread ends within 10 s once the connection is reset.
			decode(1280, decoder);
		}
	}

	@Test
	public void decoderWithoutSetupForResolutionAndBitrateNeverStarts() throws Exception {
		// At a width of 1024, unlike 1280, the decoder thread ends without configuring the codec
		// or feeding it anything.
		decode(1024, new CodecInterface(null, file(nalUnits(100, 100)), 0));
		assertEquals(0, mConfigured.get());
		assertTrue(mDecoded.isEmpty());
	}
}
