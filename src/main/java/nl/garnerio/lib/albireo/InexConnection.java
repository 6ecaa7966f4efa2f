package nl.garnerio.lib.albireo;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.garnerio.lib.RemoteLog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler class for INEX messages for easy network communications while developing an app
 */
public class InexConnection {

	/** Tag used for logging to LogCat */
	private static final String TAG = "INEXMessageHandler";
	
	/** Send a KeepAlive message INEX command */
	private static final int MSG_SND_KEEPALIVE_MSG 	= 1;
	/** Send a Start message INEX command */
	private static final int MSG_SND_START_MSG 	 	= 2;
	/** Send a coldstart INEX command */
	private static final int MSG_SND_COLDSTART		= 3;
	/** The stuffed bytevalue */
	private static final Byte mStuffByteValue 		= 0x10; 
	
	/** The Logging mechanism */
	private static Logger mLogger = null;
	/** Handler running on the looper thread, schedules the outgoing INEX messages */
	private static Handler mHandler = null;
	/** The INEX port used to communicate with INEX */
	private static final int INEX_PORT = 45200;
	/** Maximum keepalive retries, used for connection problems */
	protected static final int KEEPALIVE_MAX_RETRIES = 5;
	/** Amount of times keepalive response did not arrive in time */
	private static int mKeepAliveRetries = -1;
	/** Retransmit timeout in seconds */
	private static int mRetransmitTimeout = 0;
	
	/** Running flag */
	private volatile boolean mRun = true;
	/** Local address of the INEX, the last address a message was received from */
	private InetAddress mLastAddress = null;
	/** The local port the socket is bound to */
	private int mPort = INEX_PORT;
	/** Buffer for outgoing messages */
	private List<byte[]> mSendBuffer = new CopyOnWriteArrayList<byte[]>();
	/** The generated socket to send/receive packets */
	private DatagramSocket mInexSocket;
	/** Message counter */
	private byte messageNumber = 1;
	/** MacAddress */
	private byte[] mac = new byte[6];
	/** CRC precache table */
	private int[] mCrcTable = new int[256];
	/** KeepAlive command */
	private InexCommand mKeepAliveCommand = null;
	/**
	 * Start command, resent every five seconds until the INEX answers with a config request.
	 */
	private InexCommand mStartCommand = null;
	/** Flag to indicate whether a response to the KeepAlive message has been received */
	private boolean mKeepaliveResponse;
	/** The generated listener */
	private InexInterface mListener = null;
	/** The server thread, runs in an endless loop receiving messages */
	private Thread mServerThread;
	/** The sender thread, runs periodically checking send buffer */
	private Thread mSendThread;
	/** The Looper thread */
	private Thread mLooperThread;
	
	/**
	 * Basic constructor, initializes several buffers needed to send and
	 * receive messages from INEX controller
	 * @param srcPort The local port to bind the socket to
	 * @param sw_major Major software version sent in the start message
	 * @param sw_minor Minor software version sent in the start message
	 * @param type The extension type
	 */
    public InexConnection(int srcPort, int sw_major, int sw_minor, int type) {
		mLogger = LoggerFactory.getLogger(TAG);
		mKeepAliveCommand = new InexCommand();
		byte[] extension_type = {(byte)type};
		mKeepAliveCommand.data = extension_type;
		mKeepAliveCommand.dataSize = 1;
		mKeepAliveCommand.event = 0x20;
		mKeepAliveCommand.subEvent = 0x5A;
		
		mPort = srcPort;
		
		mStartCommand = new InexCommand();
		// Start payload is 0x01, major, minor, 0x01, a zero byte, then the extension type; e.g.
		// version 2.3 of type 5 gives 01 02 03 01 00 05.
		byte [] data = new byte[6];
		data[0] = 0x01;
		data[1] = (byte)sw_major;
		data[2] = (byte)sw_minor;
		data[3] = 0x01;
		data[5] = (byte)type;
		mStartCommand.data = data;
		mStartCommand.dataSize = 6;
		mStartCommand.event = 0x20;
		mStartCommand.subEvent = 0x22;
		
		// The table must be filled before the first frame is built, since crc() reads it.
		crcInit();
	}
	
    /**
     * Initializes the CRC table for quick and dirty CRC calculations
     */
	private void crcInit() {
		int i, j;
		int crc, c;
		
		// One entry per possible high byte for a CRC-16 with polynomial 0x1021; masking to 0xffff
		// keeps every entry within 16 bits.
		for (i = 0; i<mCrcTable.length; i++) {
			crc = 0;
			c = i << 8;
			for (j = 0; j < 8; j++) {
				if (((crc ^ c) & 0x8000) != 0)
		    		crc = (crc << 1) ^ 0x1021;
				else
					crc = crc << 1;
		    	c = c << 1;
		    	crc = crc & 0xffff;
			}
			mCrcTable[i] = crc < 0 ? crc *= -1 : crc;
        }
	}
	
    /**
     * Finds the MAC address of the wlan0 interface and sets the
     * destination to the broadcast address
     */
    private void networkInit() {
    	try {
			// Only wlan0 with a 6-byte hardware address is taken; if none is found, mac keeps its
			// previous contents.
			Enumeration<NetworkInterface> temp = NetworkInterface.getNetworkInterfaces();
			NetworkInterface n;
			byte[] buf;
			boolean stop = false;
			while(temp.hasMoreElements() && !stop) {
				n = temp.nextElement();
				buf = n.getHardwareAddress();
				if (buf != null && buf.length == 6) {
					if (n.getName().equals("wlan0")) {
						/* for the ethernet Wifi interface this will not happen
						* on the tablet there might be other MAC addresses 
						* bound to other interfaces (e.g. BlueTooth)
						* so we need to find the correct NetworkDevice
						* */
						mac	= buf;
						stop = true;
					}
				}
			}
		} catch (SocketException ex) {
			ex.printStackTrace();
		}
    	try {
			// Until a valid reply arrives, frames go to the broadcast address; receiveMessage
			// later narrows this to the sender's address.
			mLastAddress = InetAddress.getByName(RemoteLog.BROADCAST_ADDRESS);
			RemoteLog.setDestination(mLastAddress);
		} catch (UnknownHostException ex) {
			ex.printStackTrace();
		}
    }

	/**
    * Adds the correct header, size and CRC to a message buffer and queues it for sending
    * @param com Command to be send to the INEX
    */
   public void sendMessage(InexCommand com) {
   		// 16 bytes: Two-byte datamarker, one byte event, one byte subevent,
   		//		1 byte length, 1 byte message counter, 6 byte MAC-address,
   		//		datalength, two-byte datamarker, two-byte CRC
   		byte [] data = new byte[com.dataSize + 16];
   		
   		// Start marker 0x10 0x1F, left unstuffed so the receiver can find the start of a frame.
   		data[0] = 0x10;
        data[1] = 0x1F;
   		
   		data[2] = (byte)com.event;
        data[3] = (byte)com.subEvent;
   		// length covers the message counter, the MAC-address and the data field
   		data[4] = (byte)(com.dataSize + 7);  		
   		// message counter
   		data[5] = messageNumber; 		
   		
   		// The INEX echoes this MAC back, and receiveMessage drops frames that do not carry it.
   		data[6] = mac[0];
        data[7] = mac[1];
   		data[8] = mac[2];
        data[9] = mac[3];
   		data[10] = mac[4];
        data[11] = mac[5];
   		
        // Add data to command
        for (int i=0; i<com.dataSize; i++) {
        	data[12+i] = com.data[i];
        }
        
   		// End marker 0x10 0x1E, also left unstuffed. The 6-byte start command gives a 22-byte
   		// frame: length byte 13, end marker at 18 and 19, CRC at 20 and 21.
   		data[com.dataSize + 12] = 0x10;
   		data[com.dataSize + 13] = 0x1E;
   		// The counter is a signed byte: it runs 1..127, then -128..-1, then skips 0 back to 1.
   		messageNumber++;		// increment for next message
   		if (messageNumber == 0)	// skip 0 when wrapping around
   			messageNumber++;
   		
   		// The CRC is computed over the unstuffed frame, markers included; stuffing has to follow
   		// it or the receiver's check fails.
   		addCRC(data);			// add CRC to datafield
   		data = stuffDatafield(data);		// check and add stuff bytes
   		
   		// This only queues the frame; the sender thread writes it to the socket within about 100
   		// ms.
   		send(data);
   }
   
   /**
    * Receives an inex message, parses this between supported messages.
    * This is not a complete implementation of all the supported message,
    * it supports a selected list which is useful for development of the app
    * @param data Input data from the INEX
    * @param length The length of the (expected) data array
    * @param last The address the message was received from
    */
   private void receiveMessage(byte [] data, int length, InetAddress last) {
	   // do total message unstuffing and CRC-checking here
	   byte [] unstuffedData = unstuffDatafield(data, length);
	   // 16 bytes is a frame without data: 12 header bytes, the end marker and two CRC bytes.
	   if (unstuffedData.length < 16) {
		   mLogger.debug("Message too short, discarded");
		   return;
	   }
	   // Our own broadcasts looped back also pass this MAC check, so the address update below has
	   // to exclude local addresses.
	   if (checkCRC(unstuffedData, unstuffedData.length) &&
			   unstuffedData[6] == mac[0] && unstuffedData[7] == mac[1] && 
			   unstuffedData[8] == mac[2] && unstuffedData[9] == mac[3] &&
			   unstuffedData[10] == mac[4] && unstuffedData[11] == mac[5]) {
		   // The destination follows the last valid sender, except our own address, which would
		   // make replies go back to this device.
		   if (!mLastAddress.equals(last) && !checkIfLocalAddress(last)) {
			   mLogger.debug("New address received! Was: " + mLastAddress + ", became: " + last);
			   mLastAddress = last;
			   RemoteLog.setDestination(last);
		   }
		   // Message is valid, parse data into an InexCommand
		   InexCommand com = new InexCommand();
		   com.event = unstuffedData[2];
		   com.subEvent = unstuffedData[3];
		   // The length byte counts counter, MAC and data, hence minus 7; the check keeps the copy
		   // between header and trailer.
		   com.dataSize = unstuffedData[4] - 7;
		   if (com.dataSize < 0 || com.dataSize > unstuffedData.length - 16) {
			   mLogger.debug("Invalid data length " + com.dataSize + ", discarded");
			   return;
		   }
		   byte [] buff = new byte[com.dataSize]; 
		   com.mac = Integer.toHexString(unstuffedData[6] & 0xFF) + ":" + Integer.toHexString(unstuffedData[7] & 0xFF) + ":" +
				  Integer.toHexString(unstuffedData[8] & 0xFF) + ":" + Integer.toHexString(unstuffedData[9] & 0xFF)+ ":" +
				  Integer.toHexString(unstuffedData[10] & 0xFF) + ":" + Integer.toHexString(unstuffedData[11] & 0xFF);
		   for (int i=0; i<com.dataSize; i++) {
			   buff[i] = unstuffedData[12+i];
		   }
		   com.data = buff;
		   
		   // Only the subevent is dispatched; the event byte is parsed but not compared.
		   switch(com.subEvent) {
			   case 0x22: // Start response, discarded
				   break;
			   case 0x23: // Config changed request
				   handleRestartMessage(com.data);
				   break;
			   case 0x25: // System alarm management message response
				   RemoteLog.i(TAG, "Alarm message reply received");
				   break;
			   case 0x5B:
				   // Keepalive response received, reset counter
				   mLogger.trace("KeepAlive response received");
				   // The looper thread reads this flag in checkRetries before the next keepalive.
				   mKeepaliveResponse = true;
				   mKeepAliveRetries = 0;
				   break;
			   default:
				   mLogger.debug("Unhandled command " + com.subEvent + ", continueing");
				   break;
		   }
	   }
	}
   
   /**
    * Handles a config request (data[0] 1) and a return to broadcast (data[0] 0); empty data and
    * other values are ignored.
    */
   private void handleRestartMessage(byte [] data) {
	   if (data.length == 0) {
		   return;
	   }
	   if (data[0] == 1) { //Config Requested
          if (data.length < 6) {
             mLogger.debug("Config request too short, discarded");
             return;
          }
          // Calculate the retransmit timeout value from message
          int received = 0;
          // Bytes 1..4 hold the timeout least significant first; e.g. 3C 00 00 00 gives 60
          // seconds.
          for(int i = 4; i >= 1; i--){
             received = received << 8;
             received = received | (data[i] & 0xFF);
          }
          // The handler uses this value as the period of every later keepalive.
          mRetransmitTimeout = received;
          mLogger.debug("Retransmit timeout received: " + mRetransmitTimeout + " seconds");
          
          // Stop resending the start message
          mHandler.removeMessages(MSG_SND_START_MSG);
          
          // Notify the app that a connection has been established
          if(mListener != null){
             mLogger.debug("Informing system of registration status");
             mListener.onInexConnected();
          }
          
          // With a timeout of 0 this message schedules no keepalive, so no retry counting starts
          // from it.
          if(mRetransmitTimeout > 0){
        	 // The first keepalive comes data[5] seconds early: timeout 60 with data[5] 10
        	 // schedules it after 50 s. data[5] is signed, so 0x80 and above lengthen the delay.
        	 int timeout = (mRetransmitTimeout - data[5]);
             // A config message again replaces the keep-alives already scheduled
             mHandler.removeMessages(MSG_SND_KEEPALIVE_MSG);
             mHandler.sendMessageDelayed(Message.obtain(null, MSG_SND_KEEPALIVE_MSG), timeout * 1000);
             // Reset the keepAliveRetries
             mKeepAliveRetries = 0;
          }
       }else if(data[0] == 0){
          // Set up the connection to the general INEX broadcast again
          try {
				// Falls back to the broadcast destination, as at start.
				mLastAddress = InetAddress.getByName(RemoteLog.BROADCAST_ADDRESS);
				RemoteLog.setDestination(mLastAddress);
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
       }
   }

   /**
    * Periodically called to send a KeepAlive message to the INEX
    */
   private void sendKeepAliveMessage() {
   	RemoteLog.v(TAG, "Sending KeepAlive message");
   	sendMessage(mKeepAliveCommand);
   	// On the next tick checkRetries counts a miss unless a 0x5B response sets this flag in
   	// between.
   	mKeepaliveResponse = false;
   }

   /**
    * Send the start message to the Inex controller
    */
   private void sendStartMessage() {
	   sendMessage(mStartCommand);
   }

   /**
    * Checks if the supplied address belongs to the wlan0 interface.
    * Only returns true if exactly matches local address
    * @param last The address the last message was received from
    * @return true if the supplied address belongs to the tablet
    */
   private boolean checkIfLocalAddress(InetAddress last) {
	   	   // False when wlan0 is missing or the lookup throws.
	   	   boolean addrFound = false;
			try {
				NetworkInterface n = NetworkInterface.getByName("wlan0");
				if (n == null) {
					return false;	// no wlan0, so no address of the tablet's wlan0 either
				}
				Enumeration<InetAddress> hostAddresses = n.getInetAddresses();
				InetAddress addr;
				
				while(hostAddresses.hasMoreElements()) {
					addr = hostAddresses.nextElement();
					if (last.equals(addr))
						addrFound = true;
				}
			} catch (SocketException e) {
				e.printStackTrace();
			}
		return addrFound;
	   }

   /**
    * Datastuffing according the Swan specs: if message contains 0x10, add
    * an extra 0x10. The datamarkers themselves are not stuffed.
    * @param data The data to be checked for stuff bytes
    * @return The data with added stuff bytes
    */
   private byte[] stuffDatafield(byte [] data) {
		  // Starts at -2 because the two markers contain 0x10 but are never doubled; every other
		  // 0x10, CRC bytes included, gets a duplicate.
		  int stuffBytes = -2; // Datamarkers (0x10 0x1f and 0x10 0x1e) are not stuffed
		  for (byte i : data) {
			  if (i == mStuffByteValue)
				  stuffBytes++;
		  }
		  
		  if (stuffBytes < 0) // No stuffbytes added
			  return data;
		  
		  
		  byte [] buff = new byte[(data.length + stuffBytes)];
		  // Position of the closing datamarker
		  int dataEnd = data[4] + 5;
		  int i, j;
		  buff[0] = data[0];
		  buff[1] = data[1];
		  // E.g. a MAC byte 0x10 is written as 10 10, making the frame one byte longer.
		  for (i=2, j=2; i<dataEnd; i++, j++) {
			  // After header, check constantly for stuffbytes
			  if (data[i] == mStuffByteValue) {
				  buff[j] = mStuffByteValue; // add stuffbyte
				  j++;
			  }
			  buff[j] = data[i];
		  }
		  // The end marker is copied unstuffed.
		  buff[j++] = data[dataEnd];
		  buff[j++] = data[dataEnd + 1];
		  for (i=dataEnd+2; i<data.length; i++, j++) {
			  // CRC bytes are stuffed as well
			  if (data[i] == mStuffByteValue) {
				  buff[j] = mStuffByteValue; // add stuffbyte
				  j++;
			  }
			  buff[j] = data[i];
		  }
		  
		  return buff;
	   }
	   
	   /**
	    * Logs the contents of both buffers as hex strings
	    * @param buffer The buffer to be logged
	    * @param data The original data to be logged
	    */
	   private void printBufferContents(byte[] buffer, byte[] data) {
		   String hexBuff = "Buffer: ";
		   StringBuilder sb = new StringBuilder();
		   for(byte b : buffer){
			   sb.append(String.format("%02x", b&0xff));
		   }
		   hexBuff = hexBuff + sb.toString();
		   mLogger.trace(hexBuff);
		   
		   hexBuff = "Original data: ";
		   sb = new StringBuilder();
		   for(byte b : data){
			   sb.append(String.format("%02x", b&0xff));
		   }
		   hexBuff = hexBuff + sb.toString();
		   mLogger.trace(hexBuff);
	   }
	   
	   /**
	    * Removes the stuffbytes if any and returns the unstuffed data array
	    * @param data The incoming data from the INEX
	    * @param length The number of received bytes
	    * @return The unstuffed data array
	    */
	   private byte[] unstuffDatafield(byte[] data, int length) {
		  // Every 0x10 is counted; after subtracting the markers each doubled pair counts twice,
		  // hence size = length - stuffBytes/2. E.g. 23 bytes with one pair: 4 counted, stuffBytes
		  // 2, size 22.
		  int stuffBytes = -2;
		  byte [] buff;
		  
		  for (int i=0; i < length; i++)
		  {
		    if (data[i] == mStuffByteValue) {
		      stuffBytes++;
		    }
		  }
		  int size = length - (stuffBytes/2);
		  if (stuffBytes < 0) {
		    return data;
		  }
		  
		  buff = new byte[size];
		  
		  int i, j;
		  buff[0] = data[0];
		  buff[1] = data[1];
		  
		  
		  for (i=2, j=2; i<length && j<size; i++, j++) {
		    // A 0x10 0x10 pair collapses into one byte; a single 0x10, such as a marker, is copied
		    // as is.
		    if(i + 1 < length && data[i] == mStuffByteValue && data[i+1] == mStuffByteValue) {
		      i++;
		    }
		    buff[j] = data[i];
		  }
		  return buff;
	   }

	   /**
	    * Adds the CRC bytes to the datafield list,
	    * only needed for sending messages
	    * @param data The data to be crc-checked
	    */
	   private void addCRC(byte[] data) {
		   // The CRC covers everything but the last two bytes, which receive it high byte first.
		   byte [] temp = new byte[data.length-2];
	    for (int i = 0; i < temp.length; i++) {
		    	temp[i] = data[i];
		    }
	    int crcValue = crc(temp);
		    data[data.length-2] = (byte)((crcValue & 0xFF00) >> 8);
		    data[data.length-1] = (byte)(crcValue & 0xFF);
	    // data gets fed into the data[] based on reference,
	    // so no need to return a value
		   }
	   
	   /**
	    * Expects an unstuffed frame; the CRC is read high byte at length-2 and low byte at
	    * length-1, matching addCRC.
	    */
	   private boolean checkCRC(byte [] data, int length) {
		   byte [] temp = new byte[length-2];
		   for (int i = 0; i< length-2; i++) {
		    	temp[i] = data[i];
		    }
		   int crcVal = 0;
		   int first = data[length-1];
		   int second = data[length-2];
		   if (first < 0) {
				// byte in java is signed, so we need to correct for that
				first += 256;
			}
			if (second < 0) {
				// byte in java is signed, so we need to correct for that
				second += 256;
			}
		   crcVal = first + (second << 8);
		   boolean valid = false;
		   if (crcVal == crc(temp))
				valid = true;
		   else {
				mLogger.debug("CRC-check failed! Was: " + crcVal + ", should be: " + crc(temp));
		   }
			   
		   return valid;
		
	}

	/**
	 * Table-driven CRC-16 starting from 0x1D0F; the result stays within 0..0xFFFF.
	 */
	private int crc(byte [] data) {
		int retval = 0x1D0F;
		int tmp; 
		for (byte i : data) {
			int x = i;
			// byte in java is signed, mask to get the unsigned value
			x = x & 0xFF;
			// The table index is the next byte XOR the current high byte.
			tmp = (x ^ retval >> 8) & 0xFFFF;
			retval = (retval << 8 ^ mCrcTable[tmp]) & 0xFFFF;
		}
		return retval;
	}

	/**
    * Queues the data for sending to the INEX
    * @param data Full message data to send
    */
   private void send(byte [] data) {
   		mSendBuffer.add(data);
	}
   
   /**
    * Runs only on the sender thread; frames are dropped while there is no destination, and always
    * go to port 45200 whatever mPort is.
    */
   private void realSend(byte [] data) {
		if (mLastAddress != null && data != null) {
			DatagramPacket packet = new DatagramPacket(data, data.length, mLastAddress, INEX_PORT);
			try {
				mInexSocket.send(packet);
			} catch (IOException ex) {
				mLogger.debug("IOException:", ex);
			}
		}
   }

	/**
	 * Checks if the number of resends is at the maximum, in this case 
	 * it informs the listener that the connection is dead
	 */
	private void checkRetries() {
		// Is the previous sent keepalive message responded?
		if (!mKeepaliveResponse)
			mKeepAliveRetries++;
        
        // Check for the number of retries
        if (mKeepAliveRetries == KEEPALIVE_MAX_RETRIES) {
           // At the limit the listener is told once and the counter is set to -1, which
           // isConnected reports as not connected.
           mLogger.error("Did not receive an INEX response 5 times in a row, INEX is dead, informing app.");
           mKeepAliveRetries = -1;
           if(mListener != null){
              mListener.onInexDead();
           }
        }
	}
	
	/**
	 * Stops the Inex message handler and waits for the (possibly running) Sender 
	 * Thread to end. After the this thread is joined, it clears the commands.
	 */
	public void stop(){
		mLogger.debug("Stopping Inex message handler...");
		// Periodic keepalives stop before the threads go away.
		mHandler.removeMessages(MSG_SND_KEEPALIVE_MSG);
		mRun = false;
		try {
		    mLogger.debug("Waiting for receiver thread with id {} to join.", mServerThread.getId());
			// The receiver is joined first because it creates the sender thread; it sees mRun
			// within the 5 s socket timeout, the sender within its 100 ms sleep.
			mServerThread.join();
			if (mSendThread != null) {
			    mLogger.debug("Waiting for sender thread with id {} to join.", mSendThread.getId());
				mSendThread.join();
			}
			
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Quitting the looper ends the looper thread and drops its pending start messages.
		mHandler.getLooper().quit();
		// The next start waits for the handler of its own looper
		mHandler = null;
		mLogger.debug("Threads joined, clearing buffers");
	   mSendBuffer.clear();
	   // -1 means not connected to isConnected.
	   mKeepAliveRetries = -1;
	}
	
	/**
	 * Creates the looper thread and a server-thread and socket to receive messages. 
	 */
	public void start() {
		mLogger.debug("Starting Inex message handler...");
		
		// Has to run before the threads start, so mac and the destination are set before the first
		// frame.
		networkInit();
		mRun = true;
		
		// Timed sends run on this thread's own looper, not on the main thread.
		mLooperThread = new Thread() {
			public void run() {
				Looper.prepare();
				mHandler = new InexCommandHandler(InexConnection.this);
				Looper.loop();
			}
		};
		mLooperThread.start();
		
	   mServerThread = new Thread(serverThread);
	   mServerThread.setName("InexReceiver-" + mServerThread.getId());
	   mServerThread.start();
	}
    
	//Thread routines
	private Runnable serverThread = new Runnable(){
		public void run() {
			try {
				// A bind failure sets mRun false, so the receive loop is skipped and no start
				// message is sent.
				mInexSocket = new DatagramSocket(mPort);
				// The 5 s timeout bounds how long stop() waits for this loop to notice mRun.
				mInexSocket.setSoTimeout(5000);
			    mInexSocket.setBroadcast(true);
			    mInexSocket.setReuseAddress(true);
			    
			    // Once the socket is created, we can start the sendthread
				// to send directed messages to the INEX
			    mSendThread = new Thread(sendThread);
			    mSendThread.setName("InexSender-" + mSendThread.getId());
		        mSendThread.start();
			} catch (IOException e) {
				mRun = false;
				e.printStackTrace();
			}

			// Datagrams longer than 100 bytes are cut to this buffer.
			int maxPacketLength = 100;
	    	byte [] data = new byte[maxPacketLength];
	    	
        	// Message handler is being created after the creation of this thread, so check if it's assigned
	    	// to a real object before sending the startmessage
        	while (mHandler == null) {
        		try {
					mLogger.debug("Handler not initialized yet, waiting 500 msec");
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
        	}

        	if (mRun) {
        		mHandler.sendMessage(Message.obtain(null, MSG_SND_START_MSG));
        	}
        	
	    	// Loop the receiver thread
	    	while (mRun) {
	    		try {
				    // The same buffer is reused; receiveMessage is done with it before the next
				    // receive.
				    DatagramPacket pack = new DatagramPacket(data, maxPacketLength);
					mInexSocket.receive(pack);
					receiveMessage(pack.getData(), pack.getLength(), pack.getAddress());
				} catch (InterruptedIOException e) {
					// Socket timeouted, do nothing
				} catch (IOException e) {
					mLogger.debug("Exception: ", e);
				}
	    	}
	    	mLogger.debug("Exiting receiver thread");
			if (mInexSocket != null)
				mInexSocket.close();
		}
	};
	
	// Sender thread, catches up on messages in a buffer and sends them 
	// (makes sure only the serverThread needs a socket and there are no 
	// synchronization-problems in sending 
	private Runnable sendThread = new Runnable() {
		public void run() {
			while (mRun) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e1) {
				}
				
				// CopyOnWriteArrayList lets the looper thread append while this thread reads; only
				// this thread removes, so index 0 is the oldest frame.
				while (mSendBuffer.size() > 0) {
					byte [] buf = mSendBuffer.get(0);
					if (buf != null) {
						realSend(buf);
						mSendBuffer.remove(0);
					}
				}
			}
			mLogger.debug("Exiting sender thread...");
		}
	};
	
	/**
	 * Handler for the scheduled start and keepalive messages.
	 */
	private static class InexCommandHandler extends Handler {
		/**
		 * Weak reference so that queued messages do not keep the connection reachable.
		 */
		private final WeakReference<InexConnection> mTarget;
		
	    public InexCommandHandler(InexConnection target) {
	    	mTarget = new WeakReference<InexConnection>(target);
	    }
	    
	    public void handleMessage(Message msg)
	    {
	    	InexConnection msghandler = mTarget.get();
	        switch (msg.what)
	        {
	           case MSG_SND_KEEPALIVE_MSG:
	              // Check the previous send keepalive message
	        	  msghandler.checkRetries();
	        	  // Send the new keepalive message
	              msghandler.sendKeepAliveMessage();
	              // The period is the last retransmit timeout received.
	              this.sendMessageDelayed(Message.obtain(null, MSG_SND_KEEPALIVE_MSG), mRetransmitTimeout * 1000);
	              break;
	           // Repeats every 5 s until handleRestartMessage removes it.
	           case MSG_SND_START_MSG:
	              msghandler.sendStartMessage();
	              // Try again after five seconds (if there might be no 
	              // succesful connection)
	              this.sendMessageDelayed(Message.obtain(null, MSG_SND_START_MSG), 5000);
	              break;
	           case MSG_SND_COLDSTART:
	        	   break;
	           default:
	              super.handleMessage(msg);
	              break;
	        }
	    }
	}
	
	/**
	 * Adds a listener to receive information on connection status
	 * @param listener The listener which should be added
	 * @return whether the addition was a success
	 */
	public boolean addListener(InexInterface listener) {
		boolean success = false;
		if (listener != null) {
			// Only one listener is kept; a new one replaces the previous.
			mListener = listener;
			success = true;
		}
		return success;
	}
	
	/**
	 * Checks whether the connection to the INEX is alive, i.e. the
	 * keepalive retries have not reached the maximum.
	 * @return whether the INEX is connected
	 */
        public boolean isConnected() {
		    // -1 before the first config request and after onInexDead.
		    return (mKeepAliveRetries >= 0 && mKeepAliveRetries < KEEPALIVE_MAX_RETRIES);
	}

	/**
	 * Removes a listener for detection of connection problems to the Inex
	 * @param listener The listener to be removed
	 * @return whether the listener was removed
	 */
	public boolean removeListener(InexInterface listener) {
		boolean success = false;
		if (listener != null && listener == mListener) {
			mListener = null;
			success = true;
		}
		return success;
	}
}
