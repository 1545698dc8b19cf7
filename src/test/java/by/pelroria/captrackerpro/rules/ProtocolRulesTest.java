package by.pelroria.captrackerpro.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTabHost;
import android.widget.EditText;

import by.pelroria.captrackerpro.R;
import by.pelroria.captrackerpro.host.Phone;
import by.pelroria.captrackerpro.host.StubServer;
import by.pelroria.captrackerpro.ui.activity.TMActivity;

import de.braranex.wiatrack.bravaro.WiatrackApplication;
import de.braranex.wiatrack.bravaro.db.DBHelper;
import de.braranex.wiatrack.model.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/** How fixes are filtered and queued, how texts are sent until the server takes them, logins. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolRulesTest {

	/** A server that records each line and answers as told. */
	private static ServerSocket serve(List<String> received, Function<String, String> answer) throws IOException {
		ServerSocket serverSocket = new ServerSocket(0);
		new Thread(() -> {
			try {
				Socket client = serverSocket.accept();
				BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
				OutputStream out = client.getOutputStream();
				String line;
				while ((line = in.readLine()) != null) {
					received.add(line);
					String reply = answer.apply(line);
					if (reply != null) {
						out.write((reply + "\r\n").getBytes());
						out.flush();
					}
				}
			} catch (IOException e) {
				// closed
			}
		}).start();
		return serverSocket;
	}

	@Test
	public void aRejectedLoginStopsTrackingAndSaysWhy() throws Exception {
		List<String> received = new CopyOnWriteArrayList<String>();
		ServerSocket serverSocket = serve(received, line -> "#AL#02");
		Phone phone = new Phone();
		phone.useServer(serverSocket.getLocalPort());
		phone.launch();
		assertTrue(phone.runUntil(() -> !phone.isServiceRunning(), 10000));
		assertTrue(received.get(0).startsWith("#L#"));
		phone.run();
		assertEquals("The server rejected the login: the budget is exceeded.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		phone.shutDown();
		serverSocket.close();
	}

	@Test
	public void filteredFixesAreNotStoredAndUnsentOnesGoAsOneBlackbox() throws Exception {
		ServerSocket reserved = new ServerSocket(0);
		int port = reserved.getLocalPort();
		reserved.close();
		Phone phone = new Phone();
		phone.useServer(port);
		// no status changes, which store a fix of their own
		PreferenceManager.getDefaultSharedPreferences(phone.app).edit().putBoolean("UseStatusParameter", false).commit();
		phone.launch();
		DBHelper db = ((WiatrackApplication) phone.app).getDbHelper();
		long start = System.currentTimeMillis() - 600000;
		phone.gpsFix(52.50, 13.40, 5f, start);
		phone.gpsFix(52.51, 13.40, 50f, start + 60000); // accuracy worse than MaxAccuracy 20
		phone.gpsFix(52.5101, 13.40, 5f, start + 61000);
		phone.gpsFix(52.5102, 13.40, 5f, start + 180000); // closer to the last saved fix than 20 m
		phone.gpsFix(52.52, 13.40, 5f, start + 240000);
		phone.gpsFix(52.60, 13.40, 5f, start + 241000); // faster than MaxSpeed 250 km/h
		assertEquals(3, db.countUnsentLocations());

		StubServer server = new StubServer(port);
		assertTrue(phone.runUntil(server.printed("#B#"), 15000));
		String blackbox = server.printed().replaceAll("(?s).*#B#", "").split("\n")[0];
		assertEquals(3, blackbox.split("\\|").length);
		assertTrue(blackbox, blackbox.contains(";5230.0;N;") && blackbox.contains(";5230.6") && blackbox.contains(";5231.2"));
		assertTrue(phone.runUntil(() -> db.countUnsentLocations() == 0, 10000));
		phone.shutDown();
		server.close();
	}

	@Test
	public void aRefusedTextIsSentAgainUntilTheServerTakesIt() throws Exception {
		final List<String> received = new CopyOnWriteArrayList<String>();
		ServerSocket serverSocket = serve(received, line -> line.startsWith("#L#") ? "#AL#1" : line.startsWith("#M#")
				? (received.stream().filter(l -> l.startsWith("#M#")).count() == 1 ? "#AM#0" : "#AM#1") : null);

		Phone phone = new Phone();
		TMActivity activity = phone.launch();
		((FragmentTabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTabByTag("messages");
		phone.run();
		EditText text = (EditText) activity.findViewById(R.id.EditText_NewMessage);
		text.setText("Arrived");
		activity.findViewById(R.id.SendButton).performClick();
		assertEquals("Messaging not possible", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals("Arrived", text.getText().toString());

		phone.useServer(serverSocket.getLocalPort());
		((WiatrackApplication) phone.app).stopService();
		phone.run();
		((WiatrackApplication) phone.app).startService();
		assertTrue(phone.runUntil(() -> received.size() > 0, 10000));
		phone.runFor(1500);
		activity.findViewById(R.id.SendButton).performClick();
		DBHelper db = ((WiatrackApplication) phone.app).getDbHelper();
		assertTrue(phone.runUntil(() -> received.stream().filter(l -> l.equals("#M#Arrived")).count() == 2, 15000));
		assertTrue(phone.runUntil(() -> db.getAll(false).get(0).isSent(), 10000));
		Message sent = db.getAll(false).get(0);
		assertEquals(Message.SENDING_STATUS_SENT, sent.getSendingStatus());
		phone.runFor(2000);
		assertEquals(2, received.stream().filter(l -> l.startsWith("#M#")).count());
		assertFalse(db.getFirstUnsent() != null);
		phone.shutDown();
		serverSocket.close();
	}
}
