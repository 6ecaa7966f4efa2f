/*
 * Runs a UDP text link on port 45400: a receiver thread binds the socket, answers each incoming
 * command with the same text plus " OK", and forwards recognised commands to the Messenger as
 * numbered Messages. Outgoing button commands are queued in mSendBuffer. A sender thread, started
 * by the receiver only after binding succeeds, sends each queued command to whichever host sent
 * the last packet. It then keeps the command in mAckBuffer and resends it about every two seconds
 * until a matching "OK" reply removes it. start() launches the receiver; stop() clears mRun, joins
 * both threads and empties both buffers.
 */
package nl.garnerio.albireoip;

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

public class AlbireoConnection
{
  protected static final String REMOTE_DIAG = "REMOTE DIAG";
public static final String VIDEO_ON = "VIDEO ON";
  public static final String VIDEO_OFF = "VIDEO OFF";	
  public static final String BACKLIGHT_ON = "BACKLIGHT ON";
  public static final String BACKLIGHT_OFF = "BACKLIGHT OFF";
  public static final String CAMIP = "CAMIP";
  public static final String TAG = "AlbireoConnection";
  private static Logger mLogger;
  /**
   * Volatile because both worker threads poll it while stop() and start() set it from the caller's
   * thread.
   */
  private volatile boolean mRun = true;

  private Thread mReceiverThread;
  private Thread mSenderThread;
  
  /**
   * Reply target for every send; it is overwritten by each received packet, acks included.
   */
  private InetAddress mLastAddress = null;
  private DatagramSocket mSocket;
  private Messenger mMessenger = null;
  
  /**
   * Copy-on-write lists let the sender iterate while button methods and the receiver add or remove
   * entries from other threads.
   */
  private List<String> mSendBuffer = new CopyOnWriteArrayList<String>();
  private List<String> mAckBuffer = new CopyOnWriteArrayList<String>();

  private Runnable receiverThread = new Runnable() {
	@SuppressLint("DefaultLocale")
	@Override
	public void run() {
	  boolean bound = false;

	  // A BindException retries every 500 ms; any other IOException ends the thread without ever
	  // starting the sender.
	  while (!bound && mRun) {
	    mLogger.debug("START SERVER");
		try {
		  mSocket = new DatagramSocket(45400);
		  // The 5 s timeout makes receive() return periodically so the loop can see mRun go false.
		  mSocket.setSoTimeout(5000);
		  mSocket.setReuseAddress(true);
		  mSenderThread = new Thread(sendThread);
		  mSenderThread.setName("AlbireoSender-"+mSenderThread.getId());
		  mSenderThread.start();
		  bound = true;
		}
		catch (BindException e) {
		  mLogger.debug("Unable to bind to socket, attempting again in 500 msec...");
		  try {
		    Thread.sleep(500);
		  }
		  catch (InterruptedException e1) { }
		}
		catch (IOException e) {
		  mRun = false;
		  e.printStackTrace();
		  break;
		}
	  }

	  String str;
	  // Datagrams longer than 100 bytes are cut to the buffer size.
	  int BUF_SIZE = 100;
	  byte[] buf = new byte[BUF_SIZE];

	  while (mRun) {
		try {	
		  try {
			DatagramPacket pack = new DatagramPacket(buf, BUF_SIZE);
			mSocket.receive(pack);
			
			mLastAddress = pack.getAddress();

			if (mLastAddress == null) {
			  mLogger.trace("RECEIVED lastAddress == null");
			}

			str = new String(pack.getData(), 0, pack.getLength());

			// For example, the reply "BUTTON1 DOWN OK" ends with "OK", and handleAck clears the
			// pending "BUTTON1 DOWN".
			if (str.endsWith("OK")) {
              handleAck(str);			  
			}
			else {
			  // Every non-ack, including unrecognised text, is acknowledged before dispatch.
			  sendString(str + " OK");
			  mLogger.trace("SERVER RECEIVED :" + str);

			  try {
                if (str.equalsIgnoreCase(VIDEO_ON)) {
          		  mMessenger.send(Message.obtain(null, 2));
          		} 
                else if (str.equalsIgnoreCase(VIDEO_OFF)) {
              	  mMessenger.send(Message.obtain(null, 3));
              	}
                else if (str.equalsIgnoreCase(BACKLIGHT_ON)) {
              	  mMessenger.send(Message.obtain(null, 4));
              	}
                else if (str.equalsIgnoreCase(BACKLIGHT_OFF)) {
              	  mMessenger.send(Message.obtain(null, 5));
              	}
                else if (str.toUpperCase().startsWith(CAMIP)) {
                  Message m = Message.obtain(null, 6);
                  Bundle data = new Bundle();
            	  data.putString(CAMIP, str.substring(5));
            	  m.setData(data);
              	  mMessenger.send(m);
              	}
                else if (str.toUpperCase().startsWith(REMOTE_DIAG)) {
                  Message m = Message.obtain(null, 15);
                  Bundle data = new Bundle();
                  // Any space after the prefix is kept; "REMOTE DIAG abc" yields " abc".
                  data.putString("URL", str.substring(REMOTE_DIAG.length()));
            	  m.setData(data);
              	  mMessenger.send(m);
              	}
              } 
			  catch (RemoteException e) {
                e.printStackTrace();
              }
		    }
		  } 
		  catch (SocketTimeoutException e) {
		  }
		} 
		catch (IOException ioe) {
		  mLogger.debug("Exception", ioe);
		}
	  }
	  mLogger.debug("Stopping Albireo receiver thread...");
	  // mSocket stays null if binding never succeeded.
	  if (mSocket != null)
	    mSocket.close();
	  mLogger.trace("Socket closed.");
	} // END RUN
  }; // END THREAD

  private Runnable sendThread = new Runnable() {
    @Override
    public void run() {
      int loopcount = 0;
      while (mRun) {
    	try {
		  Thread.sleep(100);
		}
    	catch (InterruptedException e) {}
    	
        // Each command is sent, removed and then tracked for an ack. A command sent while no
        // address is known is still tracked and goes out on a later resend.
        while (mSendBuffer.size() > 0) {
          String msg = mSendBuffer.get(0);
          sendString(msg);
          mSendBuffer.remove(0);
    
          mAckBuffer.add(msg);
        }
        // With the 100 ms sleep, 20 iterations give a resend roughly every two seconds.
        if (loopcount == 20) {
          // Periodically resend all commands that still await an ACK.
          for (String s : mAckBuffer) {
            sendString(s);
          }
          loopcount = 0;
        }
        loopcount++;
      }
      mLogger.debug("Stopping Albireo sender thread...");
    }
  };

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

  protected void handleAck(String msg) {
    // Only the first pending entry that prefixes the ack is removed, so two identical pending
    // commands need two acks.
    for (String s : mAckBuffer) {
      if (msg.startsWith(s)) {
        mAckBuffer.remove(mAckBuffer.indexOf(s));
        break;
      }
    }
  }

  public AlbireoConnection(Messenger mess) {
	mLogger = LoggerFactory.getLogger(TAG);
	mMessenger = mess;
  }

  public void Video() {
	mLogger.debug("Video()");
  }

  public void start() {
	mLogger.debug("Albireo connection started...");
	mRun = true;
	mReceiverThread = new Thread(receiverThread);
	mReceiverThread.setName("AlbireoReceiver-"+mReceiverThread.getId());
	mReceiverThread.start();
  }
  
  public void stop() {
	mLogger.debug("Albireo connection stopped");
	mRun = false;
	try {
      mLogger.debug("Waiting for receiver thread {} to join", mReceiverThread.getId());
      // This can take up to the 5 s receive timeout before the receiver notices mRun.
      mReceiverThread.join();
      if (mSenderThread != null) {
        mLogger.debug("Waiting for sender thread {} to join", mSenderThread.getId());
        mSenderThread.join();
      }
    }
    catch (InterruptedException e) {
      e.printStackTrace();
	}
    mLogger.debug("Threads stopped, clearing buffers");
    // The buffers are cleared only after the threads have ended, so the sender cannot refill
    // mAckBuffer afterwards.
    mSendBuffer.clear();
    mAckBuffer.clear();
  }

  private void sendString(String data) {
	// Nothing can be sent until some packet has been received, since the peer address comes only
	// from incoming packets.
	if (mLastAddress == null) {
	  mLogger.debug("lastAddress == null");
	}
	else if (data == null) {
	  mLogger.debug("data == null");
	}
	else {
	  mLogger.trace("Sending UDP to " + mLastAddress.getHostAddress()); 
	  // Encoded with the platform default charset.
	  byte[] bytes = data.getBytes();
	  DatagramPacket packet = new DatagramPacket(bytes, bytes.length, mLastAddress, 45400);
	  try {
	    mSocket.send(packet);
	    mLogger.trace("SEND:" + data);
	  }
	  catch (IOException ex) {
		mLogger.trace("sendString", ex);
	  }
	}
  }
}
