/*
 * Stand-in for one device, which is hardware and is not rebuilt here. Run it as
 * "java stubs/Device.java ADDRESS": it listens on ADDRESS, port 3000, takes connections one after
 * another, and prints every row it receives. A text row (old protocol) is printed as it came; a
 * 59-byte frame that starts with "%%%lcw=" (new protocol) is printed in hex.
 */

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class Device {

	static final int PORT = 3000;
	static final int FRAME_LENGTH = 59;

	public static void main(String[] args) throws IOException {
		String address = args.length > 0 ? args[0] : "127.0.0.1";
		try (ServerSocket server = new ServerSocket(PORT, 50, InetAddress.getByName(address))) {
			System.out.println(address + ":" + PORT + " listening");
			while (true) {
				try (Socket socket = server.accept()) {
					System.out.println(address + " connected from " + socket.getRemoteSocketAddress());
					readRows(address, new BufferedInputStream(socket.getInputStream()));
				} catch (IOException e) {
					System.out.println(address + " " + e.getMessage());
				}
				System.out.println(address + " disconnected");
			}
		}
	}

	private static void readRows(String address, InputStream in) throws IOException {
		int first;
		while ((first = in.read()) != -1) {
			if (first == '%') {
				byte[] frame = new byte[FRAME_LENGTH];
				frame[0] = (byte) first;
				int read = 1 + in.readNBytes(frame, 1, FRAME_LENGTH - 1);
				StringBuilder hex = new StringBuilder();
				for (int i = 0; i < read; i++) {
					hex.append(String.format("%02X ", frame[i]));
				}
				System.out.println(address + " frame: " + hex.toString().trim());
			} else {
				StringBuilder line = new StringBuilder();
				for (int c = first; c != -1 && c != '\n'; c = in.read()) {
					if (c != '\r') {
						line.append((char) c);
					}
				}
				System.out.println(address + " line: " + line);
			}
		}
	}
}
