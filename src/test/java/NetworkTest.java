/*
 * Tests the two network classes directly. NetworkTransHelper sends a text line to a device
 * listening on Constants.PORT and does nothing, without throwing, for an address with no listener.
 * Each ServerThread run reports every connection made so far, including those made by earlier
 * instances.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import common.Constants;
import network.NetworkTransHelper;
import org.junit.jupiter.api.Test;

class NetworkTest {

	@Test
	void transHelperSendsALineToTheDeviceAndNothingWithoutOne() throws Exception {
		try (ServerSocket server = new ServerSocket(Constants.PORT, 50, InetAddress.getByName("127.0.0.1"))) {
			NetworkTransHelper helper = new NetworkTransHelper("127.0.0.1");
			helper.connectServer();
			helper.dataOutput("00123");
			// Accepting after the line is sent still works, because the connection and its data
			// wait in the server's backlog.
			Socket socket = server.accept();
			assertEquals("00123", new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
			helper.closeServer();
		}

		NetworkTransHelper offline = new NetworkTransHelper("127.0.0.3");
		offline.connectServer();
		offline.dataOutput("00123");
		offline.closeServer();
		assertNull(offline.getSocket());
	}

	@Test
	void serverThreadListsEveryConnectionSoFar() {
		List<String> tables = new ArrayList<>();
		ServerThread.UpdateUi ui = new ServerThread.UpdateUi() {
			@Override
			public void appendText(String str) {
			}

			@Override
			public void updateDevicesTable(String str) {
				tables.add(str);
			}
		};
		for (int port : new int[] { 5001, 5002 }) {
			ServerThread thread = new ServerThread(null, null, "127.0.0.1", port);
			thread.setUpdateUiListener(ui);
			thread.run();
		}
		// The second report lists both ports, so the list carries over from one ServerThread to
		// the next.
		assertEquals(List.of("127.0.0.1:5001", "127.0.0.1:5001,127.0.0.1:5002"), tables);
	}
}
