package nl.garnerio.albireoip;

import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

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

public class InexConnection {
	private static Logger mLogger = null;
	private static final String TAG = "INEXMessageHandler";
	public  	 int 		   mKeepAliveRetries;
	private		 boolean	   mKeepaliveResponse;
	private static int         mRetransmitTimeout;
	private static final Byte  mStuffByteValue   								   = 0x10;
	private volatile	boolean    mRun                               			   = true;
	private 	 		DatagramSocket mInexSocket;
	private      		Thread     mServerThread;
	private      		Thread     mSendThread;
	private      		InetAddress mLastAddress                               = null;
	private      		List<byte[]>mSendBuffer                                = new CopyOnWriteArrayList<byte[]>();
	private      		byte       messageNumber                               = 1;
	private      		byte[]     mac				                           = new byte[6];
	private      		int        mPort									   = 45200;
	private 	 		int[] 	   mCrcTable									   = new int[256];
	private InexCommand	mKeepAliveCommand;
	private Handler			mHandler												= null;
	private Messenger		mMessenger											= null;
	
	private static final int MSG_SND_KEEPALIVE_MSG = 1;
	private static final int MSG_SND_START_MSG     = 2;
	private static final int MSG_SND_COLDSTART     = 3;
	
	/**
	 * Runs on the looper of the thread that built the connection. The WeakReference keeps queued
	 * messages from holding the connection alive.
	 */
	private static class InexCommandHandler extends Handler {
		private final WeakReference<InexConnection> mTarget;
		
		public InexCommandHandler(InexConnection target) {
			mTarget = new WeakReference<InexConnection>(target);
		}
		
		@Override
		public void handleMessage(Message msg) {
			InexConnection msghandler = mTarget.get();
			switch(msg.what) {
			case MSG_SND_KEEPALIVE_MSG:
				// checkRetries must run before sending, because sendKeepAliveMessage resets
				// mKeepaliveResponse to false.
				msghandler.checkRetries();
				msghandler.sendKeepAliveMessage();
				sendMessageDelayed(Message.obtain(null, MSG_SND_KEEPALIVE_MSG), mRetransmitTimeout * 1000);
				break;
			case MSG_SND_START_MSG:
				msghandler.sendStartMessage();
				// The start message is repeated every 5 s until a valid restart message removes
				// it.
				sendMessageDelayed(Message.obtain(null, MSG_SND_START_MSG), 5000);
				break;
			case MSG_SND_COLDSTART:
				msghandler.attemptReboot();
				break;
			default:
				super.handleMessage(msg);
			}
			
			
		}
		
	};
	
	public InexConnection(int port, Messenger msg) {
		mLogger = LoggerFactory.getLogger(TAG);
		
		mHandler = new InexCommandHandler(this);
		mKeepAliveCommand       = new InexCommand();
		byte[] data             = new byte[1];
		data[0]					= 0x04;
		mKeepAliveCommand.data  = data;
		mKeepAliveCommand.dataSize = data.length;
		mKeepAliveCommand.event = 0x20;
		mKeepAliveCommand.subEvent = 0x5a;
		
		mPort = port;
		mMessenger = msg;
		crcInit(); // Initialize a table of values for the CRC.
	}
	
	/**
	 * Builds the 256-entry lookup table for the MSB-first CRC with polynomial 0x1021. Every entry
	 * is masked to 16 bits, so all values lie in 0..0xFFFF.
	 */
	private void crcInit() {
		int crc =0;
		int c;
		for (int i = 0; i < mCrcTable.length; i++) {
			crc = 0;
			c = i << 8;
			for (int j = 0; j < 8; j++) {
				if (((crc ^ c) & 0x8000) != 0) {
					crc = (crc << 1) ^ 0x1021;
				} else {
					crc = crc << 1;
				}
				c = c << 1;
				crc = crc & 0xffff;
			}
			mCrcTable[i] = (crc < 0 ? -crc : crc);
		}
	}
	
	private void networkInit() {
		// This function should be called on start() to discover information about the local network, such
		// as our MAC-address and the IP-address we should be sending to.
		
		// Get our own MAC-address.
		try {
			Enumeration<NetworkInterface> temp = NetworkInterface.getNetworkInterfaces();
			boolean stop = false;
			
			while (temp.hasMoreElements() && !stop) {
				NetworkInterface n = temp.nextElement();
				byte[] buf = n.getHardwareAddress();
				
				// Only wlan0 with a 6-byte hardware address is used; otherwise mac keeps its
				// previous value.
				if (buf != null && buf.length == 6 && n.getName().equals("wlan0")) {
					mac  = buf;
					stop = true;
				}
			}
		} catch (SocketException ex) { ex.printStackTrace(); }
		
		// Add a broadcast address as a last-resort send destination, to be able to handle received messages
		// if for some reason nobody ever sends us a message first.
		try {
			mLastAddress = InetAddress.getByName("255.255.255.255"); // Default to broadcast address.
			RemoteLog.setDestination(mLastAddress);
		} catch(UnknownHostException ex) { ex.printStackTrace(); }
	}
	
	/**
	 * Frame layout before stuffing: 0x10 0x1f, event, subEvent, length (dataSize+7), message
	 * number, our 6-byte MAC, data, 0x10 0x1e, then a 2-byte CRC. The keep-alive command (1 data
	 * byte) gives a 17-byte frame with length field 8.
	 */
	public void sendMessage(InexCommand com) {
		// First build a message.
		byte[] data         = new byte[com.dataSize + 16];
		data[0]             = 0x10;
		data[1]             = 0x1f;
		data[2]             = (byte) com.event;
		data[3]             = (byte) com.subEvent;
		data[4]             = (byte) (com.dataSize + 7);
		data[5]             = messageNumber;
		data[6]             = mac[0];
		data[7]             = mac[1];
		data[8]             = mac[2];
		data[9]             = mac[3];
		data[10]            = mac[4];
		data[11]            = mac[5];
		
		// Now fill the data-segment with the data from the command.
		for (int i=0; i<com.dataSize; i++)
			data[i+12] = com.data[i];
		
		data[com.dataSize + 12] = 0x10;
		data[com.dataSize + 13] = 0x1e;
		// messageNumber is a signed byte and wraps from 127 to -128 up to -1 and then 0. Zero is
		// skipped, so frames are numbered 1..255 as unsigned values.
		messageNumber++;
		if (messageNumber == 0)
			messageNumber++;
		
		// The CRC covers everything up to and including the 0x1e trailer and must be computed
		// before stuffing. Stuffing lengthens the frame, and the receiver unstuffs before
		// checking.
		addCRC(data); // Add the CRC-checks.
		data = stuffDatafield(data); // Stuff the datafield with extra values.
		send(data);
	}
	
	public void receiveMessage(byte[] data, int length, InetAddress last) {
		byte[] unstuffedData = unstuffDatafield(data, length);         // First remove the stuffing bytes from the data.
		if (unstuffedData.length < 12)                                 // Too short to hold a header.
			return;
		if (!checkCRC(unstuffedData, unstuffedData.length))            // Check checksum of this message.
			return;
		// Only frames carrying our own MAC in bytes 6..11 are accepted, the same place sendMessage
		// writes it.
		if (unstuffedData[6] != mac[0] || unstuffedData[7] != mac[1] ||  // Check if this message is for us.
			unstuffedData[8] != mac[2] || unstuffedData[9] != mac[3] ||
			unstuffedData[10]!= mac[4] || unstuffedData[11]!= mac[5])
			return; // This message is not for us, stop processing.
		// Our own broadcasts can come back carrying our MAC. Skipping local addresses keeps
		// replies from being redirected to ourselves.
		if (!mLastAddress.equals(last)) { // Check if most recent sender of the message is still the same as previous one.
			if (!checkIfLocalAddress(last)) {
				// New address received, send to it from now on instead of the old one.
				mLogger.debug("New address received! Was: " + mLastAddress + ", became: " + last);
				mLastAddress = last;
				RemoteLog.setDestination(last);
			}
		}

		// Everything was okay, we can data to a real command now.
		InexCommand com  = new InexCommand();
		com.event        = unstuffedData[2];
		com.subEvent     = unstuffedData[3];
		// Reverses the +7 added in sendMessage. The following check rejects length fields that
		// don't fit the received frame.
		com.dataSize     = unstuffedData[4]-7;
		if (com.dataSize < 0 || com.dataSize + 12 > unstuffedData.length)
			return; // Length field does not match the received data.
		byte[] buff      = new byte[com.dataSize];
		com.mac          = Integer.toHexString(unstuffedData[6] & 0xff) + ":" +
				   		   Integer.toHexString(unstuffedData[7] & 0xff) + ":" +
				   		   Integer.toHexString(unstuffedData[8] & 0xff) + ":" +
				           Integer.toHexString(unstuffedData[9] & 0xff) + ":" +
				           Integer.toHexString(unstuffedData[10] & 0xff) + ":" +
				           Integer.toHexString(unstuffedData[11] & 0xff);
		for (int i=0; i<com.dataSize; i++)
			buff[i]      = unstuffedData[i+12];
		com.data         = buff;

		switch(com.subEvent) {
			case 0x22: // Was a response to a register message, ignore it.
					   return;
			case 0x23: // Was a restart message, so adjust our heartbeat.
				       handleRestartMessage(com.data);
					   return;
			case 0x25: RemoteLog.i(TAG, "Alarm message reply received"); return;
			case 0x5b: mLogger.trace("KeepAlive response received");
					   mKeepaliveResponse = true;
					   mKeepAliveRetries  = 0;
					   return;
			default:   mLogger.debug("Unhandled command " + com.subEvent + ", continueing");
					   return;
		}
	}
	
	private void handleRestartMessage(byte[] data) {
		if (data.length >= 6 && data[0] == 0x01) {
			// Valid restart message, change retransmit timer and schedule new one if we are registered.
			int tm = 0;
			// Bytes 1..4 form a little-endian seconds value; for example, 3C 00 00 00 gives 60.
			for (int i = 4; i >= 1; i--) {
				tm = tm << 8;
				tm = tm | (data[i] & 0xff);
			}
			// The field is static, so every instance shares one timeout, including the keep-alive
			// reschedule in the handler.
			mRetransmitTimeout = tm;
			mLogger.debug("Retransmit timeout received: " + mRetransmitTimeout + " seconds");
			// Stops the 5-second start-message repeat, since registration has now been confirmed.
			mHandler.removeMessages(MSG_SND_START_MSG);
			// Inform our service.
			if (mMessenger != null) {
				try {
					mLogger.debug("Informing widget of registration status");
					mMessenger.send(Message.obtain(null, 13)); // Registered.
				} catch(RemoteException e) { e.printStackTrace(); }
			}
			
			if (mRetransmitTimeout > 0) {
				// Only send keep-alive packets if we are allowed to; they replace those already scheduled.
				int timeout = mRetransmitTimeout - data[5];
				mHandler.removeMessages(MSG_SND_KEEPALIVE_MSG);
				mHandler.sendMessageDelayed(Message.obtain(null, MSG_SND_KEEPALIVE_MSG), timeout * 1000);
			}
		} else if (data.length >= 1 && data[0] == 0x00) {
			// Server wants to send messages to broadcast address.
			try {
				mLastAddress = InetAddress.getByName("255.255.255.255"); // TODO: Do we have to use global broadcast for this?
				RemoteLog.setDestination(mLastAddress);
			} catch(UnknownHostException e) { e.printStackTrace(); }
		}
	}
	
	public void sendKeepAliveMessage() {
		RemoteLog.v(TAG, "Sending KeepAlive message");
		sendMessage(mKeepAliveCommand);
		mKeepaliveResponse = false;
	}
	
	public void sendStartMessage() {
		InexCommand startCommand = new InexCommand();
		byte[] data				 = new byte[6];
		data[0]					 = 0x01;
		data[1]					 = 0x01; // DIFF-count hi
		data[2]					 = 0x03; // DIFF-count low
		data[3]					 = 0x01;
		data[4]					 = 0x00; // Strict
		data[5]					 = 0x04; // Max retries in line
		startCommand.data		 = data;
		startCommand.dataSize    = data.length;
		startCommand.event		 = 0x20;
		startCommand.subEvent	 = 0x22;
		sendMessage(startCommand);
	}
	
	private boolean checkIfLocalAddress(InetAddress last) {
		boolean addrFound   = false;
		
		try {
			NetworkInterface wlan0 = NetworkInterface.getByName("wlan0");
			if (wlan0 == null)
				return false; // No wlan0, so no address of ours on it either.
			Enumeration<InetAddress> hostAddresses = wlan0.getInetAddresses();
			
			while (hostAddresses.hasMoreElements()) {
				InetAddress addr = hostAddresses.nextElement();
				if (last.equals(addr))
					addrFound = true;
			}
		} catch(SocketException e) { e.printStackTrace(); }
		
		return addrFound;
	}
	
	/**
	 * Doubles every 0x10 except the leading one at index 0 and the one starting the trailer. The
	 * count starts at -2 for those two, so it equals the number of bytes added. For example, one
	 * 0x10 in the data gives count 1 and a result one byte longer.
	 */
	private byte[] stuffDatafield(byte[] data) {
		// This function take an array of bytes and returns a new array with a stuffed datafield.
		int count = -2; // Caused by the EOT, this character must always be in the datastream, so subtract two.
		
		for (Byte s : data) {
			if (s == mStuffByteValue) { count++; }
		}
		
		// If count is zero or higher, we have added stuffing values to our datafield, so the new array is larger than the original one.
		// If it is lower than zero, the datafield has no 'empty' values, so our new array is the same as the old one.
		if (count >= 0) {
			byte[] result   = new byte[data.length+count];
			byte   index    = 2;
			// Index of the 0x10 0x1e trailer (data[4] is dataSize+7, so this is dataSize+12). The
			// two trailer bytes are copied undoubled, and the CRC bytes after them are stuffed
			// again.
			int    dataSize = data[4]+5;
			
			result[0] = data[0];  // Copy the first two values (EOT,STX).
			result[1] = data[1];
			
			for (int j=2; j<dataSize; j++) {
				if (data[j] == mStuffByteValue) {
					// If our value is the stuffing byte itself, we have to double it.
					result[index] = mStuffByteValue;
					index++;
				}
				result[index] = data[j];
				index++;
			}
			result[index]   = data[dataSize];
			index++;
			result[index]   = data[dataSize+1];
			index++;
			for (int i=dataSize+2; i<data.length; i++) {
				// The rest of the values after the datafield should be the same as in the original array, so we check here if they need stuffing as well.
				if (data[i] == mStuffByteValue) {
					// If our value is the stuffing byte itself, we have to double it.
					result[index] = mStuffByteValue;
					index++;
				}
				result[index] = data[i];
				index++;
			}
			
			return result;
		}
		
		return data;
	}
	
	private void printBufferContents(byte[] buffer, byte[] data) {
		String hexBuff = "Buffer: ";
		StringBuilder sb = new StringBuilder();
		for (byte b: buffer) {
			sb.append(String.format("%02x", b&0xff));
		}
		hexBuff += sb.toString();
		mLogger.trace(hexBuff);
		
		hexBuff = "Original data: ";
		sb = new StringBuilder();
		for (byte c: data) {
			sb.append(String.format("%02x", c&0xff));
		}
		hexBuff += sb.toString();
		mLogger.trace(hexBuff);
	}
	
	/**
	 * Reverses stuffDatafield. All 0x10 bytes beyond the header and trailer ones come in pairs, so
	 * half of them are dropped. For example, a doubled data byte gives four 0x10 in total, count
	 * 2, and a size of length-1.
	 */
	private byte[] unstuffDatafield(byte[] data, int length) {
		// This function takes an array of bytes and removes the doubled stuff-bytes from it, then returns the resulting array.
		// TODO: Test if this works and replace datafield-array with this one so we can just access it like that.
		int count = -2; // Caused by the EOT, this character must always be in the datastream, so substract two.
		
		for (int i=0; i<length; i++)
			if (data[i] == mStuffByteValue) { count++; }
		
		int size = length-(count/2);
		// If count is zero or higher, we have added stuffing values to our datafield, so the new array is larger than the original one.
		// If it is lower than zero, the datafield has no 'empty' values, so our new array is the same as the old one.
		if (count >= 0) {
			byte[] result = new byte[size];
			result[0]     = data[0];
			result[1]     = data[1];
			byte index    = 2;
			
			for (int i=2; i<length && index<result.length; i++) {
				if (i+1 < length && data[i] == mStuffByteValue && data[i+1] == mStuffByteValue)
					i++; // Skip the second stuffing-byte.
				result[index] = data[i];
				index++;
			}
			
			return result;
		}
		
		return data;
	}
	
	public void addCRC(byte[] data) {
		// This function takes an array of bytes and appends a CRC-checksum to it, it does not however stuff the data field.
		// This should be done somewhere else.
		byte[] temp = new byte[data.length-2];
		
		for (int i=0; i<temp.length; i++)
			temp[i] = data[i];
		
		int crcValue = crc(temp);
		data[temp.length]   = (byte) ((0xFF00 & crcValue) >> 8);
		data[temp.length+1] = (byte) (0x00FF & (crcValue));
	}
	
	public boolean checkCRC(byte[] data, int length) {
		// Counterpart of addCRC, returns whether the last two bytes hold the correct CRC-checksum of the rest of the array.
		byte[] temp = new byte[length-2];
		
		for (int i=0; i<length-2; i++)
			temp[i] = data[i];
		
		// The CRC is stored big-endian in the last two bytes; negative bytes are shifted into
		// 0..255.
		int lowByte   = data[length-1];
		int highByte  = data[length-2];
		
		if (lowByte  < 0) { lowByte  = 256 + data[length-1]; }
		if (highByte < 0) { highByte = 256 + data[length-2]; }
		
		int crcVal  = (highByte << 8) + lowByte;

		boolean valid = true;
		if (crcVal != crc(temp)) {
			mLogger.debug("CRC-check failed! Was: " + crcVal + ", should be: " + crc(temp));
			valid = false;
		}
		
		return valid;
	}
	
	/**
	 * CRC-16 with polynomial 0x1021 (see crcInit), seeded with 7439 rather than zero. addCRC and
	 * checkCRC both use this, so the seed and table must match what the peer computes.
	 */
	private int crc(byte[] data) {
		int retval = 7439;
		
		for (byte b: data) {
			int short_b = b & 0x00FF; // First convert the signed byte to an unsigned integer.
			int tmp = ((retval >> 8) ^ short_b) & 0xFFFF;
			retval = ((retval << 8) ^ mCrcTable[tmp]) & 0xFFFF;
		}

		return retval;
	}
	
	/**
	 * Frames are only queued here; the sender thread drains the queue every 100 ms.
	 * CopyOnWriteArrayList lets the handler thread add while the sender reads and removes.
	 */
	public void send(byte[] data) {
		// This is like sendTo, but hides the sending thread we use.
		mSendBuffer.add(data);
	}
	
	public void realSend(byte[] data) {
		// Frames are dropped while no destination is known.
		if (mLastAddress != null) {
			if (data != null) {
				DatagramPacket packet = new DatagramPacket(data, data.length, mLastAddress, mPort);
				try {
					mInexSocket.send(packet);
				} catch (IOException ex) { mLogger.debug("IOException:", ex); }
			}
		}
	}
	
	/**
	 * Counts keep-alive rounds that got no 0x5b reply since the previous send. After 5 in a row it
	 * sends what 13 and 17 to the messenger, resets the count, and starts counting again.
	 */
	private void checkRetries() {
		if (mKeepaliveResponse == false)
			mKeepAliveRetries++;
		
		if (mKeepAliveRetries == 5) {
			mLogger.error("Did not receive an INEX response 5 times in a row, scheduling WiFi reset");
			mKeepAliveRetries = 0;
			if (mMessenger != null) {
				try {
					mMessenger.send(Message.obtain(null, 17)); // Interrupted.
				} catch (RemoteException e) { mLogger.debug("Unable to send msg Interupted signal", e); }
			}
		}
	}
	
	public void attemptReboot() {
		
	}
	
	private Runnable serverThread = new Runnable() {
		@Override
		public void run() {
			try {
				// Create server socket.
				mInexSocket = new DatagramSocket(mPort);
				// The 5 s timeout bounds how long the loop takes to notice mRun going false, and
				// so how long stop() waits on the join.
				mInexSocket.setSoTimeout(5000);
				mInexSocket.setBroadcast(true);
				mInexSocket.setReuseAddress(true);
				// Create sender thread.
				mSendThread = new Thread(sendThread);
				mSendThread.setName("InexSender-" + mSendThread.getId());
				mSendThread.start();
			} catch (IOException e) {
				// On socket failure the sender thread is never started and the receive loop is
				// skipped.
				mRun = false;
				e.printStackTrace();
			}
			// Datagrams longer than 100 bytes are truncated and will fail the CRC check.
			int maxPacketLength = 100;
			// The same buffer is reused for every packet. This works because receiveMessage copies
			// what it keeps before the next receive.
			byte[] data = new byte[maxPacketLength];
			while (mRun) {
				// TODO: Maybe implement a INacceptable-checker that checks for received messages that previously 'failed' parts of the receiving system.
				// Receive UDP packet
				try {
					DatagramPacket pack = new DatagramPacket(data, maxPacketLength);
					mInexSocket.receive(pack); // This call will block until a message arrives or the timeout expires.
					receiveMessage(pack.getData(), pack.getLength(), pack.getAddress());
				} catch(InterruptedIOException e) {
					// Receive timed out, loop to check mRun again.
				} catch(IOException e) {
					mLogger.debug("Exception: ", e);
				}
			}
			
			mLogger.debug("Exiting receiver thread");
			
			if (mInexSocket != null)
				mInexSocket.close();
		}
	};
	
	private Runnable sendThread = new Runnable() {
		@Override
		public void run() {
			while(mRun) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {}
				// Check if there is anything in the buffer to send.
				while (mSendBuffer.size() > 0) {
					byte[] buf = mSendBuffer.get(0);
					if (buf != null) {
						realSend(buf);
						mSendBuffer.remove(0);
					}
				}
			}
			
			mLogger.debug("Exiting sender thread...");
		}
	};
	
	public void stop() {
		mLogger.debug("Stopping Inex message handler...");
		// Pending sends are cancelled before the threads are stopped, so no new frames are queued
		// while they shut down.
		mHandler.removeMessages(MSG_SND_KEEPALIVE_MSG);
		mHandler.removeMessages(MSG_SND_START_MSG);
		mRun = false;
		// Wait on both threads to join.
		try {
			mLogger.debug("Waiting for receiver thread with id {} to join.", mServerThread.getId());
			mServerThread.join();
			if (mSendThread != null) {
				mLogger.debug("Waiting for sender thread with id {} to join.", mSendThread.getId());
				mSendThread.join();
			}
		} catch (InterruptedException e) { e.printStackTrace(); }
		
		mLogger.debug("Threads joined, clearing buffers");
		
		// Finally, clear the buffers in use.
		mSendBuffer.clear();
	}
	
	public void start() {
		mLogger.debug("Starting Inex message handler...");
		// Start lookup of some specific variables, like own MAC-address and local broadcast.
		networkInit();
		mRun = true;
		// Create server thread
		mServerThread = new Thread(serverThread);
		mServerThread.setName("InexReceiver-" + mServerThread.getId());
		mServerThread.start();
		// The first start message is queued right away. It waits in mSendBuffer until the sender
		// thread exists.
		mHandler.sendMessage(Message.obtain(null, MSG_SND_START_MSG));
	}
}
