package standin;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * STAND-IN for Touch Portal, the host program, which this machine lacks. It does the host's part
 * and no more: it listens on 127.0.0.1:12136 for one plugin, answers its pair with an info message
 * holding the given settings, sends the plugin each line it is given, and prints (and keeps) each
 * line that the plugin sends.
 *
 * Usage: java -cp target/test-classes:target/googledrive.jar standin.TouchPortalStandIn settings.json
 * where settings.json is a list of {"setting name": "value"} objects; then type one JSON message a line.
 */
public class TouchPortalStandIn implements Closeable {

	/** Each line that the plugin sent, in order. */
	public final BlockingQueue<String> received = new LinkedBlockingQueue<>();

	private final ServerSocket server;
	private final CountDownLatch connected = new CountDownLatch(1);
	private Socket socket;
	private Writer out;

	public TouchPortalStandIn(JSONArray settings) throws IOException {
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 12136));
		Thread reader = new Thread(() -> serve(settings), "tp-stand-in");
		reader.setDaemon(true);
		reader.start();
	}

	private void serve(JSONArray settings) {
		try {
			socket = server.accept();
			out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
			connected.countDown();
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			String line;
			while ((line = in.readLine()) != null) {
				System.out.println("<- " + line);
				received.add(line);
				// Matches only compact JSON, so a pair with spaces around the colon gets no reply
				// here, unlike Touch Portal.
				if (line.contains("\"type\":\"pair\"")) {
					// Touch Portal's info message also carries status and version fields; this one
					// holds only settings.
					JSONObject info = new JSONObject();
					info.put("type", "info");
					info.put("settings", settings);
					send(info.toJSONString());
				}
			}
			System.out.println("The plugin closed the connection.");
		} catch (IOException e) {
			System.out.println("Stand-in connection ended: " + e.getMessage());
		}
	}

	/** Sends one message line to the plugin, once it is connected. */
	public synchronized void send(String line) throws IOException {
		try {
			connected.await();
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		out.write(line + "\n");
		out.flush();
	}

	@Override
	public void close() throws IOException {
		server.close();
		if (socket != null) {
			socket.close();
		}
	}

	public static void main(String[] args) throws Exception {
		JSONArray settings = (JSONArray) new JSONParser().parse(new FileReader(args[0], StandardCharsets.UTF_8));
		TouchPortalStandIn tp = new TouchPortalStandIn(settings);
		System.out.println("Touch Portal stand-in listening on 127.0.0.1:12136");
		BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = stdin.readLine()) != null) {
			if (!line.isBlank()) {
				tp.send(line);
			}
		}
		tp.close();
	}
}
