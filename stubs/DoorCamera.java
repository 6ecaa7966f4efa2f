/*
 * Stand-in for the door camera, a device this machine lacks: an HTTP server on 127.0.0.1:8080,
 * which the app reaches with camIP 127.0.0.1.
 * - /?action=stream, for the call screen: a multipart MJPEG stream of JPEG frames that it draws
 *   (ImageIO), ten a second.
 * - /, for the video screen: an H.264 Annex-B byte stream of NAL units (start code 00 00 00 01),
 *   each under 512 bytes, 25 a second: a slice header byte (IDR every 25th unit) and the frame
 *   number, then filler. Enough for the app's decoder thread to split and queue, not a picture.
 *
 * Run: java stubs/DoorCamera.java
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class DoorCamera {

	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			System.out.println("camera: " + exchange.getRequestURI() + " from " + exchange.getRemoteAddress());
			try {
				if ("action=stream".equals(exchange.getRequestURI().getQuery())) {
					mjpeg(exchange);
				} else {
					h264(exchange);
				}
			} catch (IOException | InterruptedException e) {
				System.out.println("camera: " + exchange.getRemoteAddress() + " left");
			} finally {
				exchange.close();
			}
		});
		server.start();
		System.out.println("camera: serving at http://127.0.0.1:8080/");
	}

	private static void mjpeg(HttpExchange exchange) throws IOException, InterruptedException {
		exchange.getResponseHeaders().add("Content-Type", "multipart/x-mixed-replace;boundary=frame");
		exchange.sendResponseHeaders(200, 0);
		OutputStream out = exchange.getResponseBody();
		for (int frame = 0;; frame++) {
			BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			g.setColor(Color.getHSBColor((frame % 100) / 100f, 0.5f, 0.6f));
			g.fillRect(0, 0, 320, 240);
			g.setColor(Color.WHITE);
			g.drawString("Door camera " + LocalTime.now().withNano(0), 20, 120);
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			ImageIO.write(image, "jpg", jpeg);
			out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.size() + "\r\n\r\n").getBytes());
			jpeg.writeTo(out);
			out.write("\r\n".getBytes());
			out.flush();
			Thread.sleep(100);
		}
	}

	private static void h264(HttpExchange exchange) throws IOException, InterruptedException {
		exchange.getResponseHeaders().add("Content-Type", "video/h264");
		exchange.sendResponseHeaders(200, 0);
		OutputStream out = exchange.getResponseBody();
		for (int frame = 0;; frame++) {
			byte[] unit = new byte[200 + frame % 300];
			Arrays.fill(unit, (byte) 0xAA);
			unit[3] = 1;
			unit[0] = unit[1] = unit[2] = 0;
			unit[4] = (byte) (frame % 25 == 0 ? 0x65 : 0x41);
			unit[5] = (byte) (frame >> 8);
			unit[6] = (byte) frame;
			out.write(unit);
			out.flush();
			Thread.sleep(40);
		}
	}
}
