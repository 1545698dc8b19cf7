package by.pelroria.captrackerpro.host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.concurrent.Callable;

import trackingserver.IpsServer;

/** The stub IPS server of stubs/, on a free port of this machine, with what it printed. */
public class StubServer {

	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	public final IpsServer server;

	public StubServer() throws IOException {
		this(0);
	}

	public StubServer(int port) throws IOException {
		server = new IpsServer(port, new PrintStream(printed, true));
		new Thread(server, "stub-ips-server").start();
	}

	public int port() {
		return server.getPort();
	}

	public synchronized String printed() {
		return printed.toString();
	}

	/** A condition that holds once the server printed the text. */
	public Callable<Boolean> printed(final String text) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return printed().contains(text);
			}
		};
	}

	public void close() throws IOException {
		server.close();
	}
}
