/*
 * Stand-in for the tracking server, which can't be had: a small working server for the IPS text
 * protocol. It accepts one client at a time, prints every line it receives, answers each request
 * as the protocol says, and sends every line typed on standard input to the client ("\n" typed
 * in a line stands for a line break, so that "#UC#\nSendEvery=30" carries a property).
 *
 * Run: java -cp target/classes trackingserver.IpsServer <port>
 */
package trackingserver;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class IpsServer implements Runnable {

	private final ServerSocket serverSocket;
	private final PrintStream log;
	private volatile Socket client;

	public IpsServer(int port, PrintStream log) throws IOException {
		this.serverSocket = new ServerSocket(port);
		this.log = log;
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public static void main(String[] args) throws IOException {
		final IpsServer server = new IpsServer(Integer.parseInt(args[0]), System.out);
		System.out.println("IPS server listening on port " + server.getPort());
		new Thread(server, "ips-server").start();
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = console.readLine()) != null) {
			if (!server.send(line.replace("\\n", "\r\n"))) {
				System.out.println("No client connected");
			}
		}
	}

	/** Accepts clients one after the other until the server is closed. */
	@Override
	public void run() {
		while (!serverSocket.isClosed()) {
			try {
				Socket socket = serverSocket.accept();
				client = socket;
				log.println("Client connected: " + socket.getRemoteSocketAddress());
				serve(socket);
			} catch (IOException e) {
				// the client went away, or the server was closed
			}
			log.println("Client disconnected");
		}
	}

	/** Sends a line to the connected client; false when there is none. */
	public synchronized boolean send(String line) {
		Socket socket = client;
		if (socket == null || socket.isClosed()) {
			return false;
		}
		try {
			OutputStream out = socket.getOutputStream();
			out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public void close() throws IOException {
		serverSocket.close();
		Socket socket = client;
		if (socket != null) {
			socket.close();
		}
	}

	private void serve(Socket socket) throws IOException {
		InputStream in = socket.getInputStream();
		String line;
		while ((line = readLine(in)) != null) {
			if (line.startsWith("#I#")) {
				// #I#len;chunk;last;ddMMyy;HHmmss;name, then len bytes of the image
				String[] header = line.substring(3).split(";");
				int length = Integer.parseInt(header[0]);
				byte[] chunk = readBytes(in, length);
				log.println(line);
				log.println("<" + chunk.length + " image bytes>");
				send("#AI#" + header[1] + ";1");
				if (header[1].equals(header[2])) {
					send("#AI#1");
				}
				continue;
			}
			log.println(line);
			String reply = reply(line);
			if (reply != null) {
				send(reply);
			}
		}
		socket.close();
	}

	/** The answer to one request line, or null for lines that need none. */
	static String reply(String line) {
		if (line.startsWith("#L#")) {
			return "#AL#1";
		} else if (line.startsWith("#SD#")) {
			return "#ASD#1";
		} else if (line.startsWith("#D#")) {
			return "#AD#1";
		} else if (line.startsWith("#B#")) {
			return "#AB#" + line.substring(3).split("\\|").length;
		} else if (line.startsWith("#P#")) {
			return "#AP#";
		} else if (line.startsWith("#M#")) {
			return "#AM#1";
		}
		return null;
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1) {
			if (b == '\n') {
				byte[] bytes = buffer.toByteArray();
				int end = bytes.length > 0 && bytes[bytes.length - 1] == '\r' ? bytes.length - 1 : bytes.length;
				return new String(bytes, 0, end, StandardCharsets.UTF_8);
			}
			buffer.write(b);
		}
		return null;
	}

	private static byte[] readBytes(InputStream in, int length) throws IOException {
		byte[] bytes = new byte[length];
		int read = 0;
		while (read < length) {
			int count = in.read(bytes, read, length - read);
			if (count == -1) {
				throw new IOException("Image cut short");
			}
			read += count;
		}
		return bytes;
	}
}
