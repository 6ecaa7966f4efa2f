/*
 * Stand-in for the door station ("Albireo"), a device this machine lacks. It sends each line it
 * is given on standard input (VIDEO ON, VIDEO OFF, BACKLIGHT ON, BACKLIGHT OFF, CAMIP <ip>) by
 * UDP to the app at 127.0.0.1:45400, prints what the app sends, and acknowledges each of the
 * app's lines with "<line> OK", as the app's AlbireoConnection expects.
 *
 * Run: java stubs/DoorStation.java
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

public class DoorStation {
	private static final SocketAddress APP = new InetSocketAddress(InetAddress.getLoopbackAddress(), 45400);

	public static void main(String[] args) throws Exception {
		DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		Thread receiver = new Thread(() -> {
			byte[] buf = new byte[100];
			while (true) {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				try {
					socket.receive(p);
				} catch (IOException e) {
					return;
				}
				String line = new String(p.getData(), 0, p.getLength());
				System.out.println("app: " + line);
				if (!line.endsWith("OK")) {
					send(socket, line + " OK", p.getSocketAddress());
				}
			}
		});
		receiver.setDaemon(true);
		receiver.start();

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			if (!line.trim().isEmpty()) {
				System.out.println("door: " + line.trim());
				send(socket, line.trim(), APP);
			}
		}
		// Acknowledges what the app still sends, then leaves
		Thread.sleep(3000);
		socket.close();
	}

	private static void send(DatagramSocket socket, String line, SocketAddress to) {
		byte[] data = line.getBytes();
		try {
			socket.send(new DatagramPacket(data, data.length, to));
		} catch (IOException e) {
			System.err.println("door: cannot send " + line + ": " + e);
		}
	}
}
