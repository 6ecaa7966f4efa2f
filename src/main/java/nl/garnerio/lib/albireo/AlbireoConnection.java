/*
 * Runs a UDP link to one peer on port 45400. start launches a receiver thread that binds the
 * socket, retrying every 500 ms while the port is busy, and only then starts a sender thread. Each
 * incoming datagram records the reply address and port. Packets ending in "OK" settle pending
 * acknowledgements; any other packet is echoed back with " OK" and turned into a Messenger
 * message. Queued strings are sent and then resent roughly every two seconds until acknowledged.
 * Nothing goes out until the peer has sent something first.
 */
package nl.garnerio.lib.albireo;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlbireoConnection {
    private static final String TAG = "AlbireoConnection";
    private Thread mReceiverThread;
    private Thread mSenderThread;
    private DatagramSocket mSocket;
    /**
     * Volatile because start and stop write it on the caller's thread while both worker loops read
     * it.
     */
    private volatile boolean mRun = true;
    /**
     * Set by every received datagram, so replies and queued strings always go to whichever peer
     * spoke last.
     */
    private InetAddress mLastAddress = null;

    public static final int MSG_ALB_VIDEO_ON = 101;
    public static final int MSG_ALB_VIDEO_OFF = 102;
    public static final int MSG_ALB_BACKLIGHT_ON = 103;
    public static final int MSG_ALB_BACKLIGHT_OFF = 104;
    public static final int MSG_ALB_SETCAMIP = 105;

    private Messenger mMessenger = null;

    private static final String VIDEO_ON = "VIDEO ON";
    private static final String VIDEO_OFF = "VIDEO OFF";
    private static final String BACKLIGHT_ON = "BACKLIGHT ON";
    private static final String BACKLIGHT_OFF = "BACKLIGHT OFF";
    private static final String CAMIP = "CAMIP";

    /**
     * Copy-on-write lists let button calls, the sender loop and handleAck share these buffers
     * across threads without locking.
     */
    private List<String> mSendBuffer = new CopyOnWriteArrayList<String>();
    /**
     * Strings already sent that still wait for a matching "<string> OK" reply.
     */
    private List<String> mAckBuffer = new CopyOnWriteArrayList<String>();

    protected int mLastPort = ALBIREO_PORT;

    private static final int ALBIREO_PORT = 45400;

    private static Logger mLogger = null;

    public AlbireoConnection(Messenger mess) {
        mLogger = LoggerFactory.getLogger(TAG);
        mMessenger = mess;
    }

    /**
     * Binds the socket and starts the sender first, then receives and dispatches datagrams until
     * mRun is cleared, and finally closes the socket.
     */
    private Runnable receiverThread = new Runnable() {
        @Override
        @SuppressLint("DefaultLocale")
        public void run() {
            boolean bindSuccess = false;
            while (!bindSuccess && mRun) {
                mLogger.debug("START SERVER");

                try {
                    mSocket = new DatagramSocket(ALBIREO_PORT);
                    // Without the 5 s timeout, receive would block until a packet arrived, and
                    // stop's join could hang.
                    mSocket.setSoTimeout(5000);
                    mSocket.setReuseAddress(true);

                    // The sender starts only after a successful bind, so mSocket is set before it
                    // can send.
                    mSenderThread = new Thread(sendThread);
                    mSenderThread.setName("AlbireoSender-"+mSenderThread.getId());
                    mSenderThread.start();

                    bindSuccess = true;
                } catch (BindException e) {
                    mLogger.debug("Unable to bind to socket, attempting again in 500 msec...");
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e1) {
                    }
                } catch (IOException e) {
                    // Other I/O errors end the thread; clearing mRun also skips the receive loop,
                    // and mSocket may then still be null.
                    mRun = false;
                    e.printStackTrace();
                    break;
                }
            }
            // A datagram longer than 100 bytes is truncated to the buffer.
            byte[] buf = new byte[100];

            while (mRun) {
                try {
                    DatagramPacket pack = new DatagramPacket(buf, buf.length);
                    mSocket.receive(pack);

                    mLastAddress = pack.getAddress();
                    mLastPort = pack.getPort();
                    if (mLastAddress == null) {
                        mLogger.trace("RECEIVED lastAddress == null");
                    }
                    String data = new String(pack.getData(), 0, pack.getLength());
                    // For example, "BUTTON1 DOWN OK" removes "BUTTON1 DOWN" from mAckBuffer. No
                    // echo or dispatch follows.
                    if (data.endsWith("OK")) {
                        handleAck(data);
                        continue;
                    }
                    // Unrecognised commands are acknowledged here too.
                    sendString(data + " OK");
                    mLogger.trace("SERVER RECEIVED :" + data);
                    try {
                        if (data.equalsIgnoreCase(VIDEO_ON)) {
                            mMessenger.send(Message.obtain(null, MSG_ALB_VIDEO_ON));
                        } else if (data.equalsIgnoreCase(VIDEO_OFF)) {
                            mMessenger.send(Message.obtain(null, MSG_ALB_VIDEO_OFF));
                        } else if (data.equalsIgnoreCase(BACKLIGHT_ON)) {
                            mMessenger.send(Message.obtain(null, MSG_ALB_BACKLIGHT_ON));
                        } else if (data.equalsIgnoreCase(BACKLIGHT_OFF)) {
                            mMessenger.send(Message.obtain(null, MSG_ALB_BACKLIGHT_OFF));
                        } else if (data.toUpperCase().startsWith(CAMIP)) {
                            Message m = Message.obtain(null, MSG_ALB_SETCAMIP);
                            Bundle b = new Bundle();
                            b.putString(CAMIP, data.substring(5));
                            m.setData(b);
                            mMessenger.send(m);
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                } catch (SocketTimeoutException e) {
                    continue;
                } catch (IOException e) {
                    mLogger.debug("Exception", e);
                }
            }
            mLogger.debug("Stopping Albireo receiver thread...");

            if (mSocket != null) {
                mSocket.close();
            }
            mLogger.trace("Socket closed.");
        }
    };

    private Runnable sendThread = new Runnable() {
        @Override
        public void run() {
            int loopcount = 0;
            // Each pass sleeps 100 ms, then drains the send queue. Every 20th pass it also resends
            // everything still unacknowledged.
            while (mRun) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
                while (mSendBuffer.size() > 0) {
                    String msg = mSendBuffer.get(0);
                    sendString(msg);
                    mSendBuffer.remove(0);
                    // A string moves to the ack buffer only after being sent, so it stays there
                    // until handleAck matches it.
                    mAckBuffer.add(msg);
                }

                if (loopcount == 20) {
                    for (String s : mAckBuffer) {
                        sendString(s);
                    }
                    loopcount = 0;
                }
                ++loopcount;
            }
            mLogger.debug("Stopping Albireo sender thread...");
        }
    };

    /**
     * Queues a press followed by a release, and the sender transmits them in that order.
     */
    public void button1(boolean down) {
        mLogger.debug("button1 event sent");
        mSendBuffer.add("BUTTON1 DOWN");
        mSendBuffer.add("BUTTON1 UP");
    }

    public void button2(boolean down) {
        mLogger.debug("button2 event sent");
        mSendBuffer.add("BUTTON2 DOWN");
        mSendBuffer.add("BUTTON2 UP");
    }

    public void button3(boolean down) {
        mLogger.debug("button3 event sent");
        mSendBuffer.add("BUTTON3 DOWN");
        mSendBuffer.add("BUTTON3 UP");
    }

    /**
     * Matches by prefix, so an ack carrying extra text still clears the string. At most one entry
     * is removed per packet.
     */
    private void handleAck(String msg) {
        for (String s : mAckBuffer) {
            if (msg.startsWith(s)) {
                mAckBuffer.remove(mAckBuffer.indexOf(s));
                break;
            }
        }
    }

    /**
     * Resets mRun so the connection can be restarted after stop.
     */
    public void start() {
        mLogger.debug("Albireo connection started...");
        mRun = true;
        mReceiverThread = new Thread(receiverThread);
        mReceiverThread.setName("AlbireoReceiver-"+mReceiverThread.getId());
        mReceiverThread.start();
    }

    /**
     * The receiver may take up to the 5 s socket timeout to notice mRun; the sender exits within
     * about one 100 ms pass. Clearing the buffers afterwards keeps stale strings from being sent
     * after a restart.
     */
    public void stop() {
        mLogger.debug("Albireo connection stopped");
        mRun = false;

        try {
            mLogger.debug("Waiting for receiver thread {} to join", mReceiverThread.getId());
            mReceiverThread.join();
            if (mSenderThread != null) {
                mLogger.debug("Waiting for sender thread {} to join", mSenderThread.getId());
                mSenderThread.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mLogger.debug("Threads stopped, clearing buffers");
        mSendBuffer.clear();
        mAckBuffer.clear();
    }

    /**
     * Does nothing until a peer address is known. Send failures are only logged and never retried
     * here. The ack buffer covers resending for queued strings, but echoes are not retried.
     */
    private void sendString(String data) {
        if (mLastAddress == null) {
            mLogger.debug("lastAddress == null");
            return;
        }
        if (data == null) {
            mLogger.debug("data == null");
            return;
        }
        mLogger.trace("Sending UDP to " + mLastAddress.getHostAddress());
        // Uses the platform default charset.
        byte[] bytes = data.getBytes();
        DatagramPacket packet = new DatagramPacket(bytes, bytes.length, mLastAddress, mLastPort);
        try {
            mSocket.send(packet);
            mLogger.trace("SEND:" + data);
        } catch (IOException ex) {
            mLogger.trace("sendString", ex);
        }
    }

}
