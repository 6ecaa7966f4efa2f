/*
 * Exercises parts of the shared library: RemoteAccessActivity's dismiss button and RemoteLog, read
 * on UDP port 991. It also checks that AlbireoConnection and InexConnection stop when their ports
 * are taken, and that RootAccess reports through its listeners, reboot broadcasts included. Work
 * that runs on other threads is awaited with timeouts, so a missing answer fails the test instead
 * of hanging it.
 */
package nl.garnerio.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import nl.garnerio.lib.albireo.AlbireoConnection;
import nl.garnerio.lib.albireo.InexConnection;

@RunWith(RobolectricTestRunner.class)
public class LibTest {

	@Test
	public void remoteAccessScreenClosesOnItsButton() {
		RemoteAccessActivity screen = Robolectric.buildActivity(RemoteAccessActivity.class).setup().get();
		assertFalse(screen.isFinishing());
		screen.findViewById(R.id.dismiss).performClick();
		assertTrue(screen.isFinishing());
	}

	/** The next line on the remote log port that starts with prefix */
	private static String remoteLine(DatagramSocket log, String prefix) throws Exception {
		// Datagrams longer than 200 bytes are cut at 200.
		DatagramPacket p = new DatagramPacket(new byte[200], 200);
		// Skips lines with other prefixes, since other log lines may reach the port as well; the
		// socket timeout makes a missing line fail after 5 s.
		while (true) {
			log.receive(p);
			String line = new String(p.getData(), 0, p.getLength());
			if (line.startsWith(prefix)) {
				return line;
			}
		}
	}

	@Test
	public void remoteLogSendsLinesToPort991() throws Exception {
		try (DatagramSocket log = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 991))) {
			log.setSoTimeout(5000);
			RemoteLog.println(Log.WARN, "LibTest", "door open");
			assertEquals("W: LibTest: door open", remoteLine(log, "W: LibTest"));
			RemoteLog.remoteLog(Log.INFO, "LibTest", "door closed");
			assertEquals("I: LibTest: door closed", remoteLine(log, "I: LibTest"));
		}
	}

	@Test
	public void linksStopWhileTheirPortsAreTaken() throws Exception {
		// 45400 is bound first so AlbireoConnection's port is taken; InexConnection gets the port
		// of the second socket, which is in use too.
		try (DatagramSocket door = new DatagramSocket(45400); DatagramSocket inex = new DatagramSocket(0)) {
			AlbireoConnection albireo = new AlbireoConnection(null);
			albireo.start();
			InexConnection link = new InexConnection(inex.getLocalPort(), 1, 3, 4);
			link.start();
			// Gives both threads time to try binding before they are stopped.
			Thread.sleep(1000);	// both have tried their ports by now
			ExecutorService stopper = Executors.newSingleThreadExecutor();
			try {
				// Stops both on another thread with a 10 s limit, so a stop that blocks makes get
				// throw instead of blocking the test run.
				stopper.submit(() -> {
					albireo.stop();
					link.stop();
				}).get(10, TimeUnit.SECONDS);
			} finally {
				// Interrupts a stop that is still blocked, so the test can go on.
				stopper.shutdownNow();
			}
		}
	}

	@Test
	public void rootAccessGivesRootAndReportsFailedCommands() throws Exception {
		// Room for exactly the two answers expected; a third would make add throw.
		BlockingQueue<Object> answers = new ArrayBlockingQueue<Object>(2);
		RootAccess root = new RootAccess();
		root.setRootAccessListener(granted -> answers.add(granted));
		root.setRootCmdListener((cmd, success) -> answers.add(cmd + " " + success));

		// The listener gets true once root is granted.
		root.checkRunRootCommands();
		assertEquals(true, answers.poll(10, TimeUnit.SECONDS));
		// The shell command false exits with an error, so the command listener reports the command
		// and false.
		root.execute("false");
		assertEquals("false false", answers.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void rebootBroadcastRunsRebootAsRoot() throws Exception {
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(RebootReceiver.ACTION_REBOOT).putExtra("reboot_reason", "remote request"));
		// Idling delivers the broadcast to RebootReceiver on the main looper.
		shadowOf(Looper.getMainLooper()).idle();

		long end = System.currentTimeMillis() + 10000;
		// The reboot runs on another thread, so the test polls for its log line for up to 10 s.
		while (ShadowLog.getLogsForTag("RootAccess").isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertEquals("Root command 'reboot' exited with 0: su stand-in: reboot requested, not done\n",
				ShadowLog.getLogsForTag("RootAccess").get(0).msg);
	}
}
