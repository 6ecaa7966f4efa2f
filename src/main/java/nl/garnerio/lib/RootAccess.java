package nl.garnerio.lib;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs commands as root through the device's su, each on a thread of its own; the listeners are
 * told the outcome on that thread.
 */
public class RootAccess {
	private static final String TAG = "RootAccess";
	/**
	 * Static, yet set again by every constructor.
	 */
	private static Logger mLogger = null;

	public interface RootAccessListener {
		public void onRootAccessGranted(boolean accessGranted);
	}

	public interface RootCommandListener {
		public void onRootCommandCompleted(String cmd, boolean success);
	}

	private RootAccessListener mAccessListener = null;
	private RootCommandListener mCmdListener = null;

	public RootAccess() {
		mLogger = LoggerFactory.getLogger(TAG);
	}

	public void setRootAccessListener(RootAccessListener listener) {
		mAccessListener = listener;
	}

	public void setRootCmdListener(RootCommandListener listener) {
		mCmdListener = listener;
	}

	/**
	 * Finds out whether su gives root, that is whether "id" run through it reports uid 0.
	 */
	public void checkRunRootCommands() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean granted = false;
				try {
					StringBuilder output = new StringBuilder();
					// A zero exit alone is not enough; root means id's output starts with uid 0,
					// as in "uid=0(root) gid=0(root)".
					granted = runAsRoot("id", output) == 0 && output.toString().startsWith("uid=0(");
					mLogger.info("Root check: {}", output);
				} catch (IOException e) {
					mLogger.error("su could not be run", e);
				} catch (InterruptedException e) {
					mLogger.error("Root check interrupted", e);
				}
				// Told even on failure, with false, on this worker thread.
				if (mAccessListener != null) {
					mAccessListener.onRootAccessGranted(granted);
				}
			}
		}, "RootCheck").start();
	}

	/**
	 * Runs cmd through su; success means it exited with 0.
	 */
	public void execute(final String cmd) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean success = false;
				try {
					StringBuilder output = new StringBuilder();
					int exit = runAsRoot(cmd, output);
					// An I/O error or an interruption leaves success false.
					success = exit == 0;
					mLogger.info("Root command '{}' exited with {}: {}", cmd, exit, output);
				} catch (IOException e) {
					mLogger.error("su could not be run", e);
				} catch (InterruptedException e) {
					mLogger.error("Root command interrupted", e);
				}
				if (mCmdListener != null) {
					mCmdListener.onRootCommandCompleted(cmd, success);
				}
			}
		}, "RootCommand").start();
	}

	/**
	 * Runs cmd through su and returns its exit code; output gets what it printed.
	 */
	private int runAsRoot(String cmd, StringBuilder output) throws IOException, InterruptedException {
		// Error output is merged, so the single reader below drains both streams and output holds
		// the errors too.
		Process su = new ProcessBuilder("su").redirectErrorStream(true).start();
		Writer in = new OutputStreamWriter(su.getOutputStream());
		// "exit" ends su's shell after cmd; closing the input before reading gives the shell its
		// end of input.
		in.write(cmd + "\nexit\n");
		in.close();
		BufferedReader out = new BufferedReader(new InputStreamReader(su.getInputStream()));
		for (String line = out.readLine(); line != null; line = out.readLine()) {
			output.append(line).append('\n');
		}
		// Only waited for after the output has hit its end, so a full pipe cannot block the
		// process.
		return su.waitFor();
	}
}
