/*
 * Stand-in for the INEX home controller, a server this machine lacks. It shares the app's INEX
 * port 45200 on loopback: once the app has bound that port, it binds 127.0.0.1:45200 with
 * SO_REUSEADDR, where the app sends when nl.garnerio.broadcast is 127.0.0.1 (as the start sets
 * it), and answers at 127.0.0.2:45200, where only the app listens. It decodes the app's frames
 * (0x10 stuffing, CRC-16 with polynomial 0x1021 from 0x1D0F, the app's MAC) and answers the Start
 * message with a config message (registered, a keep-alive every so many seconds) and each
 * keep-alive with its answer, so that the app registers and stays alive.
 *
 * Type "stop" to take INEX away: after five unanswered keep-alives the app finds it dead and
 * registers anew. Type "start" once the app has logged that, to bring INEX back.
 *
 * Run: java stubs/InexController.java [seconds between keep-alives, 5 unless given]
 */
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

public class InexController {
	private static final int PORT = 45200;
	private static final InetSocketAddress APP = new InetSocketAddress("127.0.0.2", PORT);
	private static volatile boolean sAnswering = true;
	private static int sCounter = 1;

	public static void main(String[] args) throws Exception {
		int keepAlive = args.length > 0 ? Integer.parseInt(args[0]) : 5;
		Thread commands = new Thread(() -> {
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			try {
				for (String line = in.readLine(); line != null; line = in.readLine()) {
					sAnswering = !line.trim().equals("stop") && (line.trim().equals("start") || sAnswering);
				}
			} catch (IOException e) {
				// No more commands
			}
		});
		commands.setDaemon(true);
		commands.start();

		DatagramSocket socket = null;
		byte[] buf = new byte[100];
		while (true) {
			if (!sAnswering) {
				if (socket != null) {
					socket.close();
					socket = null;
					System.out.println("INEX: gone");
				}
				Thread.sleep(200);
				continue;
			}
			if (socket == null) {
				socket = bindAfterApp();
			}
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				socket.receive(p);
			} catch (SocketTimeoutException e) {
				continue;
			}
			byte[] frame = unstuff(Arrays.copyOf(p.getData(), p.getLength()));
			if (frame == null) {
				System.out.println("INEX: frame with a wrong checksum, ignored");
				continue;
			}
			byte[] mac = Arrays.copyOfRange(frame, 6, 12);
			if (frame[3] == 0x22) {
				System.out.println("INEX: Start message, registering the app");
				send(socket, frame(0x23, mac, 1, keepAlive, keepAlive >> 8, keepAlive >> 16, keepAlive >>> 24, 0));
			} else if (frame[3] == 0x5A) {
				System.out.println("INEX: keep-alive");
				send(socket, frame(0x5B, mac));
			} else {
				System.out.printf("INEX: subevent 0x%02X, not answered%n", frame[3]);
			}
		}
	}

	/** Binds the shared port once the app has bound it (the app lets it be shared only then) */
	private static DatagramSocket bindAfterApp() throws Exception {
		String port = String.format(":%04X ", PORT);
		while (!Files.readString(Path.of("/proc/net/udp")).contains(port)
				&& !Files.readString(Path.of("/proc/net/udp6")).contains(port)) {
			Thread.sleep(200);
		}
		DatagramSocket socket = new DatagramSocket(null);
		socket.setReuseAddress(true);
		socket.bind(new InetSocketAddress("127.0.0.1", PORT));
		socket.setSoTimeout(200);
		System.out.println("INEX: listening at 127.0.0.1:" + PORT);
		return socket;
	}

	private static void send(DatagramSocket socket, byte[] frame) throws IOException {
		socket.send(new DatagramPacket(frame, frame.length, APP));
	}

	private static int crc(byte[] data, int length) {
		int crc = 0x1D0F;
		for (int i = 0; i < length; i++) {
			crc ^= (data[i] & 0xFF) << 8;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
		}
		return crc & 0xFFFF;
	}

	/** The frame without its stuffing, or null when its checksum is wrong */
	private static byte[] unstuff(byte[] stuffed) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		boolean ended = false;
		for (int i = 0; i < stuffed.length; i++) {
			out.write(stuffed[i]);
			boolean pair = i >= 2 && stuffed[i] == 0x10 && i + 1 < stuffed.length;
			if (pair && !ended && stuffed[i + 1] == 0x1E) {
				out.write(stuffed[++i]);
				ended = true;
			} else if (pair && stuffed[i + 1] == 0x10) {
				i++;
			}
		}
		byte[] frame = out.toByteArray();
		int n = frame.length;
		boolean valid = n >= 16 && ((frame[n - 2] & 0xFF) << 8 | (frame[n - 1] & 0xFF)) == crc(frame, n - 2);
		return valid ? frame : null;
	}

	/** A frame of subevent with data for mac: markers, length, counter, MAC, data, CRC, stuffed */
	private static byte[] frame(int subevent, byte[] mac, int... data) {
		byte[] raw = new byte[data.length + 16];
		raw[0] = 0x10;
		raw[1] = 0x1F;
		raw[2] = 0x20;
		raw[3] = (byte) subevent;
		raw[4] = (byte) (data.length + 7);
		raw[5] = (byte) sCounter++;
		System.arraycopy(mac, 0, raw, 6, 6);
		for (int i = 0; i < data.length; i++) {
			raw[12 + i] = (byte) data[i];
		}
		raw[data.length + 12] = 0x10;
		raw[data.length + 13] = 0x1E;
		int crc = crc(raw, raw.length - 2);
		raw[raw.length - 2] = (byte) (crc >> 8);
		raw[raw.length - 1] = (byte) crc;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < raw.length; i++) {
			boolean marker = i < 2 || i == data.length + 12 || i == data.length + 13;
			if (!marker && raw[i] == 0x10) {
				out.write(0x10);
			}
			out.write(raw[i]);
		}
		return out.toByteArray();
	}
}
