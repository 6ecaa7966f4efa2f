/*
 * Drives EVASystemService under Robolectric with real UDP on loopback: one socket plays the door
 * station and another plays INEX on port 45200. Each test creates the service, waits until its
 * INEX socket is bound, and gives its binder to Robolectric so screens can bind. The service is
 * destroyed afterwards. The app receives on threads of its own (see inexReceiver) while its
 * handler runs on the main looper, so every wait both idles the looper and sleeps, through await
 * and receive. The tests cover door calls, button resends, the backlight lock, screen messages,
 * crash-report ids and INEX registration.
 */
package nl.garnerio.eva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.os.PowerManager;
import android.view.MotionEvent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.time.Duration;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.acra.ACRA;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPowerManager;

import nl.garnerio.eva.prefs.Prefs;

/**
 * The service as the screens bind it, with the door station and INEX as peers on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemServiceTest {
	/**
	 * Built anew for each test in setUp.
	 */
	private ServiceController<EVASystemService> mService;
	/**
	 * On a free loopback port; the 200 ms timeout makes fromApp return null instead of blocking.
	 */
	private DatagramSocket mDoor;
	/** INEX, on the port of the app's INEX socket at 127.0.0.1, where the app sends (see pom.xml) */
	private DatagramSocket mInex;
	/** Where INEX answers: an address at which only the app listens on that port */
	private static final InetSocketAddress APP_INEX = new InetSocketAddress("127.0.0.2", 45200);
	private final ShadowApplication mApp = shadowOf(RuntimeEnvironment.getApplication());

	@Before
	public void setUp() throws Exception {
		// create runs onCreate, which starts both links; bindInex then waits for the INEX socket.
		mService = Robolectric.buildService(EVASystemService.class).create();
		bindInex();
		// Robolectric binds nothing by itself; this hands the service's binder to any screen that
		// binds the component.
		mApp.setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), EVASystemService.class),
				mService.get().onBind(new Intent()));
		mDoor = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		mDoor.setSoTimeout(200);
	}

	@After
	public void tearDown() {
		mDoor.close();
		mService.destroy();
		mInex.close();
	}

	/** Runs the main looper until done is true, for ten seconds at most. */
	static void await(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("Timed out waiting for " + what);
			}
			// idleFor moves the looper's clock on by 50 ms and runs what is due; the sleep gives
			// the app's socket threads real time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Binds INEX once the app's INEX socket is bound: the app asks to share its port only after
	 * binding it.
	 */
	private void bindInex() throws IOException {
		await("the app's INEX socket", () -> {
			try {
				// 45200 formats as ":B090 ", as the local port appears, in upper-case hex, in
				// /proc/net/udp; udp6 is read in case the socket is IPv6.
				String hex = String.format(":%04X ", 45200);
				return Files.readString(Path.of("/proc/net/udp")).contains(hex)
						|| Files.readString(Path.of("/proc/net/udp6")).contains(hex);
			} catch (IOException e) {
				throw new AssertionError(e);
			}
		});
		// Created unbound so that SO_REUSEADDR can be set before the bind, letting it share port
		// 45200 with the app's socket.
		mInex = new DatagramSocket(null);
		mInex.setReuseAddress(true);
		mInex.bind(new InetSocketAddress("127.0.0.1", 45200));
		mInex.setSoTimeout(100);
	}

	/** What the app sent the door station next, or null when nothing came in time. */
	private String fromApp() throws IOException {
		// 100 bytes: a longer datagram is cut short.
		DatagramPacket p = new DatagramPacket(new byte[100], 100);
		try {
			mDoor.receive(p);
		} catch (SocketTimeoutException e) {
			return null;
		}
		return new String(p.getData(), 0, p.getLength());
	}

	private void toApp(String line) throws IOException {
		mDoor.send(new DatagramPacket(line.getBytes(), line.length(), InetAddress.getLoopbackAddress(), 45400));
	}

	/** Sends line as the door station does, until the app acknowledges it. */
	private void door(String line) throws IOException {
		// Up to 50 tries of up to 200 ms each, about ten seconds, since a datagram may be lost or
		// may come before the app listens.
		for (int i = 0; i < 50; i++) {
			toApp(line);
			// Only the exact reply counts, e.g. "VIDEO ON OK" for "VIDEO ON"; any other datagram
			// counts as a miss, and the line is sent again.
			if ((line + " OK").equals(fromApp())) {
				return;
			}
		}
		fail("No acknowledgement of " + line);
	}

	/** Opens the call screen for intent, bound to the service */
	private ActivityController<IncomingCallActivity> callScreen(Intent intent) {
		// setup runs the screen through create, start and resume, where it binds the service.
		ActivityController<IncomingCallActivity> screen = Robolectric.buildActivity(IncomingCallActivity.class, intent).setup();
		await("the screen to bind", () -> !mApp.getBoundServiceConnections().isEmpty());
		// Delivers the connection and the screen's MSG_REGISTER to the service.
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	@Test
	public void doorCallOpensCallScreenAndVideoOffClosesIt() throws Exception {
		door("CAMIP 127.0.0.1");
		door("VIDEO ON");
		// An array, so the lambda below can store the intent it found.
		Intent[] call = new Intent[1];
		// No screen is registered yet, so startCall launches one.
		await("the call screen", () -> (call[0] = mApp.getNextStartedActivity()) != null);
		assertEquals(IncomingCallActivity.class.getName(), call[0].getComponent().getClassName());
		assertEquals("ShowUI", call[0].getAction());
		assertEquals("127.0.0.1", call[0].getStringExtra("camIP"));
		assertTrue(call[0].getBooleanExtra("serverVideo", false));

		ActivityController<IncomingCallActivity> screen = callScreen(call[0]);
		// Now that the screen has registered, VIDEO OFF reaches it as HIDE_UI.
		door("VIDEO OFF");
		await("the call screen to close", () -> screen.get().isFinishing());
	}

	@Test
	public void pickupReachesDoorStationAndIsResentUntilAcknowledged() throws Exception {
		door("CAMIP 127.0.0.1");
		ActivityController<IncomingCallActivity> screen = callScreen(new Intent(RuntimeEnvironment.getApplication(),
				IncomingCallActivity.class).setAction("ShowUI").putExtra("camIP", "127.0.0.1").putExtra("serverVideo", true));
		// Only ACTION_DOWN is sent; the app still sends both BUTTON1 DOWN and BUTTON1 UP.
		screen.get().findViewById(R.id.pickupButton).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("BUTTON1 DOWN", nextFromApp());
		assertEquals("BUTTON1 UP", nextFromApp());
		// Not acknowledged: both are sent again
		assertEquals("BUTTON1 DOWN", nextFromApp());
		assertEquals("BUTTON1 UP", nextFromApp());
		toApp("BUTTON1 DOWN OK");
		toApp("BUTTON1 UP OK");
		// Three seconds of silence: each fromApp waits 200 ms, so about 15 reads, and any line
		// fails the test.
		long end = System.currentTimeMillis() + 3000;
		while (System.currentTimeMillis() < end) {
			String line = fromApp();
			assertTrue("Resent after acknowledgement: " + line, line == null);
		}
	}

	/** The next line from the app, waiting up to five seconds. */
	private String nextFromApp() throws IOException {
		// 25 reads of up to 200 ms each: five seconds.
		for (int i = 0; i < 25; i++) {
			String line = fromApp();
			if (line != null) {
				return line;
			}
		}
		return null;
	}

	@Test
	public void backlightOnHoldsWakeLockAndOffReleasesIt() throws Exception {
		door("BACKLIGHT ON");
		// The latest wake lock is the backlight lock the service made in onCreate.
		await("the wake lock", () -> ShadowPowerManager.getLatestWakeLock() != null
				&& ShadowPowerManager.getLatestWakeLock().isHeld());
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		door("BACKLIGHT OFF");
		await("the wake lock's release", () -> !lock.isHeld());
	}

	@Test
	public void userVideoShowsCallButtonsOnlyDuringDoorCallAndLeavingHidesIt() throws Exception {
		List<Message> toScreen = new CopyOnWriteArrayList<Message>();
		// 1 is MSG_REGISTER; 11 and 7 below are MSG_CALL_USERVIDEO and MSG_USERVIDEO_STOP.
		Message register = Message.obtain(null, 1);
		register.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Copied, since the looper recycles msg once handleMessage returns.
				toScreen.add(Message.obtain(msg));
			}
		});
		// A second binder from the same Messenger, as a screen would get.
		Messenger service = new Messenger(mService.get().onBind(new Intent()));
		service.send(register);
		service.send(Message.obtain(null, 11));
		await("SHOW_UI", () -> toScreen.size() == 1);
		assertEquals(IncomingCallActivity.SHOW_UI, toScreen.get(0).what);
		// No VIDEO ON yet, so mCallActive is false.
		assertEquals("no call: no buttons", 0, toScreen.get(0).arg1);

		door("VIDEO ON");
		await("SHOW_UI for the door call", () -> toScreen.size() == 2);
		assertEquals(IncomingCallActivity.SHOW_UI, toScreen.get(1).what);
		assertEquals(1, toScreen.get(1).arg1);
		// With a registered screen, startCall sends SHOW_UI with arg1 1 instead of launching an
		// activity.
		assertNull("a registered screen is told, not started", mApp.getNextStartedActivity());

		service.send(Message.obtain(null, 7));
		await("HIDE_UI", () -> toScreen.size() == 3);
		assertEquals(IncomingCallActivity.HIDE_UI, toScreen.get(2).what);
	}

	@Test
	public void checkConfigReadsCrashReportIdsAnew() {
		// commit writes at once, so the service reads the new values.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(Prefs.UNIQ_ID, "tablet-7").putString(Prefs.CUSTOMER_ID, "1234").commit();
		// The check_config action makes onStartCommand run checkConfig.
		mService.withIntent(new Intent("check_config")).startCommand(0, 1);
		assertEquals("tablet-7", ACRA.getErrorReporter().getCustomData("Unique ID"));
		assertEquals("1234", ACRA.getErrorReporter().getCustomData("Customer ID"));
	}

	// ---- INEX ----

	/** The INEX checksum: CRC-16, polynomial 0x1021, starting at 0x1D0F. */
	private static int crc(byte[] data, int length) {
		// With no bytes the result is 0x1D0F itself.
		int crc = 0x1D0F;
		for (int i = 0; i < length; i++) {
			crc ^= (data[i] & 0xFF) << 8;
			for (int bit = 0; bit < 8; bit++) {
				// Bits shifted above bit 15 never come back down to it, so the final mask leaves
				// the 16-bit value.
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
		}
		return crc & 0xFFFF;
	}

	/** An INEX frame of subevent with data, for the MAC the app sent, 0x10 stuffed. */
	private static byte[] frame(int subevent, byte[] mac, byte... data) {
		// With six data bytes raw is 22 bytes: header 0-5, MAC 6-11, data 12-17, end marker 18-19,
		// checksum 20-21.
		byte[] raw = new byte[data.length + 16];
		raw[0] = 0x10;
		raw[1] = 0x1F;
		raw[2] = 0x20;
		raw[3] = (byte) subevent;
		// 13 for six data bytes.
		raw[4] = (byte) (data.length + 7);
		raw[5] = 1;
		System.arraycopy(mac, 0, raw, 6, 6);
		System.arraycopy(data, 0, raw, 12, data.length);
		raw[data.length + 12] = 0x10;
		raw[data.length + 13] = 0x1E;
		// The checksum covers every byte before it, markers included, and is taken before
		// stuffing.
		int crc = crc(raw, raw.length - 2);
		// High byte first.
		raw[raw.length - 2] = (byte) (crc >> 8);
		raw[raw.length - 1] = (byte) crc;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < raw.length; i++) {
			// The start and end marker bytes stay single; any other 0x10, in the MAC or the
			// checksum too, is written twice.
			boolean marker = i < 2 || i == data.length + 12 || i == data.length + 13;
			if (!marker && raw[i] == 0x10) {
				out.write(0x10);
			}
			out.write(raw[i]);
		}
		return out.toByteArray();
	}

	private void answer(byte[] frame) throws IOException {
		mInex.send(new DatagramPacket(frame, frame.length, APP_INEX));
	}

	/** The thread of the app's INEX socket */
	private static Thread inexReceiver() {
		// Found by name; after a restart the new receiver is a different Thread, which is what the
		// caller waits for.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().startsWith("InexReceiver-")) {
				return t;
			}
		}
		return null;
	}

	@Test
	public void inexRegistrationAndRegisteringAnewWhenInexStopsAnswering() throws Exception {
		// Loops for up to 30 seconds, until the second Start message.
		int starts = 0;
		int keepAlives = 0;
		long end = System.currentTimeMillis() + 30000;
		while (starts < 2 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			DatagramPacket p = new DatagramPacket(new byte[100], 100);
			try {
				mInex.receive(p);
			} catch (SocketTimeoutException e) {
				continue;
			}
			// Bytes 6-11 of the app's frame, echoed in every answer.
			byte[] mac = Arrays.copyOfRange(p.getData(), 6, 12);
			// Only the first Start is answered; the second ends the loop.
			if (p.getData()[3] == 0x22 && ++starts == 1) {
				// The config message: registered, keep-alive every second
				answer(frame(0x23, mac, (byte) 1, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
			} else if (p.getData()[3] == 0x5A && ++keepAlives == 1) {
				answer(frame(0x5B, mac));
				// Then INEX goes away, until the app has registered anew with a new receiver
				Thread receiver = inexReceiver();
				mInex.close();
				// A new receiver thread means the app stopped and started its INEX link.
				await("registering anew", () -> inexReceiver() != receiver);
				// Rebinds INEX on the same port, so the next Start message can be received.
				bindInex();
			}
		}
		assertEquals("Start messages", 2, starts);
	}

	/**
	 * The next frame of subevent that socket receives within tries, each 100 ms on the app's clock,
	 * which the main looper's idling moves on; null if none came.
	 */
	private static DatagramPacket receive(DatagramSocket socket, int subevent, int tries) throws IOException {
		// Each try moves the app's clock on 100 ms and waits up to 100 ms of real time for a
		// datagram.
		for (int i = 0; i < tries; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			DatagramPacket p = new DatagramPacket(new byte[100], 100);
			try {
				socket.receive(p);
			} catch (SocketTimeoutException e) {
				continue;
			}
			// Frames of other subevents are skipped but use up a try.
			if (p.getData()[3] == subevent) {
				return p;
			}
		}
		return null;
	}

	@Test
	public void inexConfigFromAnotherAddressMovesTheLinkAndAgainKeepsOneKeepAliveChain() throws Exception {
		// Up to 100 tries for the first Start message, whose bytes 6-11 give the MAC.
		byte[] mac = Arrays.copyOfRange(receive(mInex, 0x22, 100).getData(), 6, 12);
		// INEX answers from another address: the app sends there from then on
		try (DatagramSocket moved = new DatagramSocket(null)) {
			moved.setReuseAddress(true);
			// Another loopback address on the same port, which the app has not sent to yet.
			moved.bind(new InetSocketAddress("127.0.0.3", 45200));
			moved.setSoTimeout(100);
			byte[] config = frame(0x23, mac, (byte) 1, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
			moved.send(new DatagramPacket(config, config.length, APP_INEX));
			// Sent twice; were each config to start its own keep-alive chain, about twice as many
			// keep-alives would arrive.
			moved.send(new DatagramPacket(config, config.length, APP_INEX));
			int keepAlives = 0;
			for (int i = 0; i < 35; i++) {
				// One try per pass: 35 passes move the app's clock on 3.5 seconds, about three
				// keep-alives at one a second, hence the bounds of two and four.
				if (receive(moved, 0x5A, 1) != null) {
					keepAlives++;
				}
			}
			assertTrue("keep-alives at INEX's address: " + keepAlives, keepAlives >= 2);
			assertTrue("one keep-alive a second: " + keepAlives, keepAlives <= 4);
		}
	}
}
