/*
 * Mirrors log messages to an SLF4J logger and can also send them as UDP datagrams. Each level
 * method logs locally and then, if its level passes BroadcastMinimumLevel, queues the text with a
 * level letter and tag as a prefix; remoteLog queues without logging locally. The first queued
 * message starts a background thread that every 100 ms drains the shared queue oldest first,
 * sending each entry from a socket that is created on first use. No datagram goes out until a
 * destination is set.
 */
package nl.garnerio.lib;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RemoteLog {

    private static final String TAG = "RemoteLog";

    /**
     * Shared by the callers, which append, and the sender thread, which reads and removes index 0;
     * the copy-on-write list lets both happen from different threads.
     */
    private static List<String> SendBuffer = new CopyOnWriteArrayList<String>();
    private static DatagramSocket socket = null;
    /**
     * Assigned only in DoSendLog when null, so at most one sender thread is ever started.
     */
    private static Thread sendThread = null;
    public static boolean BroadcastLog = true;
    /**
     * Messages at or above this priority are sent. Android's values are VERBOSE 2, DEBUG 3, INFO
     * 4, WARN 5, ERROR 6, so with the default DEBUG, v is not sent because 2 >= 3 is false.
     */
    public static int BroadcastMinimumLevel = Log.DEBUG;
    public static InetAddress mDestination = null;
    /** The broadcast address; the system property nl.garnerio.broadcast points it elsewhere. */
    public static final String BROADCAST_ADDRESS = System.getProperty("nl.garnerio.broadcast", "255.255.255.255");
    /**
     * Created by the first level-method call and named after that call's tag, then reused for
     * every later tag.
     */
    public static Logger mLogger = null;

    public static int DEBUG = Log.DEBUG;
    public static int WARN = Log.WARN;
    public static int ERROR = Log.ERROR;
    public static int VERBOSE = Log.VERBOSE;
    public static int INFO = Log.INFO;

    private static final Runnable sendThreadImpl = new Runnable() {
        @Override
        public void run() {
            /* Send every 100 msec */
            do {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }

                // The head is sent before it is removed, so a message stays in the queue until its
                // send attempt ends.
                while (SendBuffer.size() > 0) {
                    SendLog(SendBuffer.get(0));
                    try {
                        SendBuffer.remove(0);
                    } catch (IndexOutOfBoundsException e) {
                    }
                }
            } while (true);
        }
    };

    /**
     * Synchronized so that concurrent first calls start only one thread. When BroadcastLog is
     * false, messages are dropped here rather than queued.
     */
    private static synchronized void DoSendLog(String log) {
        if (!BroadcastLog)
            return;
        SendBuffer.add(log);
        if (sendThread == null) {
            sendThread = new Thread(sendThreadImpl);
            sendThread.start();
        }
    }

    private static void SendLog(String log) {
        DatagramPacket packet;
        if (socket == null) {
            try {
                // Bound to local port 43512. If binding fails, the error is logged and the next
                // send tries again.
                socket = new DatagramSocket(43512);
            } catch (SocketException ex) {
                Log.e(TAG, ex.getMessage());
            }
        }

        // With no socket or no destination the message is skipped, but the sender loop still
        // removes it from the queue.
        if (null != socket && null != mDestination) {
            // Uses the platform default charset, and each message becomes one datagram sent to
            // port 991 at the destination.
            byte[] data = log.getBytes();
            packet = new DatagramPacket(data, data.length, mDestination, 991);
            try {
                socket.send(packet);
            } catch (IOException ex) {
                Log.e(TAG, "Error sending log: " + ex.getMessage());
            }
        }
    }

    public static void d(String tag, String msg) {
        if (null == mLogger)
            mLogger = LoggerFactory.getLogger(tag);
        mLogger.debug(msg);

        if (Log.DEBUG >= BroadcastMinimumLevel)
            DoSendLog("D: " + tag + ": " + msg);
    }

    public static void e(String tag, String msg) {
        if (null == mLogger)
            mLogger = LoggerFactory.getLogger(tag);
        mLogger.error(msg);

        if (Log.ERROR >= BroadcastMinimumLevel)
            DoSendLog("E: " + tag + ": " + msg);
    }

    public static void w(String tag, String msg) {
        if (null == mLogger)
            mLogger = LoggerFactory.getLogger(tag);
        mLogger.warn(msg);

        if (Log.WARN >= BroadcastMinimumLevel)
            DoSendLog("W: " + tag + ": " + msg);
    }

    public static void i(String tag, String msg) {
        if (null == mLogger)
            mLogger = LoggerFactory.getLogger(tag);
        mLogger.info(msg);

        if (Log.INFO >= BroadcastMinimumLevel)
            DoSendLog("I: " + tag + ": " + msg);
    }

    public static void v(String tag, String msg) {
        if (null == mLogger)
            mLogger = LoggerFactory.getLogger(tag);
        mLogger.trace(msg);

        if (Log.VERBOSE >= BroadcastMinimumLevel)
            DoSendLog("V: " + tag + ": " + msg);
    }

    /**
     * Routes each Android priority to its level method; any other priority is dropped without
     * logging.
     */
    public static void println(int priority, String tag, String msg) {
        switch (priority) {
            case Log.DEBUG:
                d(tag, msg);
                break;
            case Log.ERROR:
                e(tag, msg);
                break;
            case Log.WARN:
                w(tag, msg);
                break;
            case Log.INFO:
                i(tag, msg);
                break;
            case Log.VERBOSE:
                v(tag, msg);
                break;
            default:
                break;
        }
    }

    /**
     * Uses the same prefixes as the level methods but skips local logging and the minimum-level
     * check; BroadcastLog still applies in DoSendLog.
     */
    public static void remoteLog(int priority, String tag, String msg) {
        switch (priority) {
            case Log.DEBUG:
                DoSendLog("D: " + tag + ": " + msg);
                break;
            case Log.ERROR:
                DoSendLog("E: " + tag + ": " + msg);
                break;
            case Log.WARN:
                DoSendLog("W: " + tag + ": " + msg);
                break;
            case Log.INFO:
                DoSendLog("I: " + tag + ": " + msg);
                break;
            case Log.VERBOSE:
                DoSendLog("V: " + tag + ": " + msg);
                break;
            default:
                break;
        }
    }

    /**
     * A null argument leaves the current destination unchanged.
     */
    public static void setDestination(InetAddress dest) {
        if (null != dest)
            mDestination = dest;
    }
}
