/*
 * Tests ClientThread against local ServerSockets on Constants.PORT, each bound to its own loopback
 * address so that every socket plays one device. start() gives each client the shared listener,
 * runs it on a daemon thread and records both, so that endThreads can reach them after each test.
 * The listener logs every text and holds each client at the success message until the latch
 * reaches zero, so a latch sized to the number of clients keeps every client from sending until
 * all are connected. Each test sets the static Constants.NEW_PROTOCOL and INTERVAL itself, because
 * those values are shared by all tests.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import common.Constants;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ClientThreadTest {

	final List<String> log = new CopyOnWriteArrayList<>();
	final List<Thread> threads = new ArrayList<>();
	final List<ClientThread> clients = new ArrayList<>();
	/**
	 * Not final: a test with several clients replaces it before starting them. The default of 1
	 * lets a single client pass at once, and any later client finds it already at zero.
	 */
	CountDownLatch connected = new CountDownLatch(1);

	/** Records the log; holds every thread at "連線成功" until all of them are connected. */
	final ObservableRunnable.Listener listener = new ObservableRunnable.Listener() {
		@Override
		public void appendText(String s) {
			log.add(s);
			if (s.equals("連線成功")) {
				connected.countDown();
				try {
					// The 5-second limit lets a client go on even if the latch never reaches zero,
					// so a test with too few clients still ends instead of hanging.
					connected.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}

		@Override
		public void changeButtonState(String state) {
		}

		@Override
		public void updateDevicesTable(Set<String> members) {
		}
	};

	ClientThread start(String ip, String[][] data) {
		ClientThread client = new ClientThread(ip, data);
		client.registerListener(listener);
		Thread thread = new Thread(client);
		thread.setDaemon(true);
		thread.start();
		clients.add(client);
		threads.add(thread);
		return client;
	}

	/** run() never returns on its own: an interrupt ends it at its next sleep. */
	@AfterEach
	void endThreads() {
		for (Thread thread : threads) {
			thread.interrupt();
		}
		for (ClientThread client : clients) {
			client.setTransSwitch(true);
		}
	}

	static ServerSocket device(String ip) throws Exception {
		return new ServerSocket(Constants.PORT, 50, InetAddress.getByName(ip));
	}

	@Test
	void eachDeviceGetsItsOwnRowsRoundAfterRoundUntilStopped() throws Exception {
		Constants.NEW_PROTOCOL = false;
		Constants.INTERVAL = 100;
		// Two clients, so each waits at the success message until the other has connected too.
		connected = new CountDownLatch(2);
		try (ServerSocket first = device("127.0.0.1"); ServerSocket second = device("127.0.0.2")) {
			ClientThread a = start("127.0.0.1", new String[][] { { "1", "2", "3", null }, { "4", "5", null, null } });
			ClientThread b = start("127.0.0.2", new String[][] { { "7", "0", null } });
			Socket toA = first.accept();
			Socket toB = second.accept();
			toA.setSoTimeout(2000);
			toB.setSoTimeout(2000);
			BufferedReader fromA = new BufferedReader(new InputStreamReader(toA.getInputStream()));
			BufferedReader fromB = new BufferedReader(new InputStreamReader(toB.getInputStream()));
			a.setTransSwitch(true);
			b.setTransSwitch(true);

			// Each line is "00" followed by the row's values up to the first null: {1,2,3,null}
			// gives "00123" and {4,5,null,null} gives "0045". The third line is the first row
			// again, so the rows wrap round.
			assertEquals(Arrays.asList("00123", "0045", "00123"),
					Arrays.asList(fromA.readLine(), fromA.readLine(), fromA.readLine()));
			a.setTransSwitch(false);
			assertEquals("online", a.getONLINE_STATE());
			assertEquals(Arrays.asList("0070", "0070"), Arrays.asList(fromB.readLine(), fromB.readLine()));
			assertTrue(log.contains("127.0.0.1腳本總channel數:3, 總共有2行"), log.toString());
			assertTrue(log.contains("第2輪"), log.toString());
			toA.setSoTimeout(500);
			assertThrows(SocketTimeoutException.class, fromA::readLine);
		}
	}

	@Test
	void aSecondUploadForTheSameDeviceEndsTheFirstConnection() throws Exception {
		Constants.NEW_PROTOCOL = false;
		Constants.INTERVAL = 100;
		try (ServerSocket server = device("127.0.0.1")) {
			ClientThread first = start("127.0.0.1", new String[][] { { "1", null } });
			Socket toFirst = server.accept();
			toFirst.setSoTimeout(2000);
			BufferedReader fromFirst = new BufferedReader(new InputStreamReader(toFirst.getInputStream()));
			first.setTransSwitch(true);
			assertEquals("001", fromFirst.readLine());

			ClientThread second = start("127.0.0.1", new String[][] { { "2", null } });
			Socket toSecond = server.accept();
			toSecond.setSoTimeout(2000);
			long deadline = System.currentTimeMillis() + 2000;
			// Once a second client for the same address has connected, the first connection must
			// reach end of stream within 2 seconds. Any rows still in flight are read and dropped
			// by this loop.
			while (fromFirst.readLine() != null) {
				assertTrue(System.currentTimeMillis() < deadline, "the first thread still sends");
			}
			second.setTransSwitch(true);
			assertEquals("002", new BufferedReader(new InputStreamReader(toSecond.getInputStream())).readLine());
		}
	}

	@Test
	void theDeviceListCanBeWalkedWhileAnotherDeviceRegisters() {
		// One more entry, so the walk goes on after the other device has registered.
		new ClientThread("127.0.0.3", new String[][] { { "1", null } }).run();
		ClientThread other = new ClientThread("127.0.0.5", new String[][] { { "1", null } });
		ClientThread client = new ClientThread("127.0.0.4", new String[][] { { "1", null } });
		client.registerListener(new ObservableRunnable.Listener() {
			@Override
			public void appendText(String s) {
			}

			@Override
			public void changeButtonState(String state) {
			}

			@Override
			public void updateDevicesTable(Set<String> members) {
				for (String member : members) {
					if (!members.contains("127.0.0.5:3000")) {
						other.run();
					}
					assertNotNull(ClientThread.getHm().get(member));
				}
			}
		});

		client.run();

		assertTrue(ClientThread.getUidArray().containsAll(List.of("127.0.0.4:3000", "127.0.0.5:3000")));
	}

	@Test
	void newProtocolSendsOneFrameWithGroupsOfUpToEightOctalDigits() throws Exception {
		Constants.NEW_PROTOCOL = true;
		Constants.INTERVAL = 100;
		try (ServerSocket server = device("127.0.0.1")) {
			String[] row = { "0", "0", "0", "0", "0", "0", "1", "7", "0", null };
			ClientThread client = start("127.0.0.1", new String[][] { row });
			Socket socket = server.accept();
			socket.setSoTimeout(2000);
			client.setTransSwitch(true);
			byte[] frame = socket.getInputStream().readNBytes(59);

			byte[] expected = new byte[59];
			Arrays.fill(expected, (byte) 0xFF);
			System.arraycopy("%%%lcw=".getBytes(), 0, expected, 0, 7);
			// The nine values split into octal groups of at most eight digits, each sent as three
			// bytes. 00000017 is 15, giving 00 00 0F, and the lone 0 gives 00 00 00. The 46 bytes
			// after the header and these two groups stay 0xFF.
			System.arraycopy(new byte[] { 0, 0, 0x0F, 0, 0, 0 }, 0, expected, 7, 6);
			assertArrayEquals(expected, frame);
		} finally {
			// NEW_PROTOCOL is static, so it is reset even when an assertion fails.
			Constants.NEW_PROTOCOL = false;
		}
	}

	@Test
	void aDeviceThatCannotBeReachedIsReportedAndStaysOffline() {
		ClientThread client = new ClientThread("127.0.0.3", new String[][] { { "1", null } });
		client.registerListener(listener);

		client.run();

		assertTrue(log.contains("127.0.0.3連線失敗!"), log.toString());
		// A device that failed to connect still stays in the shared map under its address and
		// port, marked offline.
		assertEquals("offline", ClientThread.getHm().get("127.0.0.3:3000").getONLINE_STATE());
	}
}
