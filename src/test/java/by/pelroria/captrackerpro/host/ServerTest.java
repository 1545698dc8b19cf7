package by.pelroria.captrackerpro.host;

import org.junit.After;
import org.junit.Before;

import java.io.IOException;

/** A test on the phone whose app is pointed at the stub server on this machine. */
public abstract class ServerTest {

	protected StubServer server;
	protected Phone phone;

	@Before
	public void startServerAndPhone() throws IOException {
		server = new StubServer();
		phone = new Phone();
		phone.useServer(server.port());
	}

	@After
	public void shutDown() throws IOException {
		phone.shutDown();
		server.close();
	}
}
