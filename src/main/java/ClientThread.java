import common.Constants;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

/**
 * Streams one script to one device over TCP port 3000, sending one row per Constants.INTERVAL
 * while transSwitch is set.
 */
public class ClientThread extends ObservableRunnable {
	
	Socket mClientSocket = null;
	String ip = null;
	String[][] data;
	private StringBuilder strBuilder;
	private OutputStream out;
	private PrintWriter outString;
	private long time;
	String uid = null;
	/**
	 * Shared by all instances and read by the GUI while they register. Each key has the form
	 * "ip:3000".
	 */
	static Set<String> uidArray = ConcurrentHashMap.newKeySet();
	static ConcurrentHashMap<String, ClientThread> hm = new ConcurrentHashMap<>();
	private String ONLINE_STATE = "offline";
	/**
	 * Volatile because start() and stop() change it from the GUI thread while run() polls it.
	 */
	private volatile boolean transSwitch = false;

	public ClientThread() {
	}

	public ClientThread(String ip, String[][] data) {
		this.ip = ip;
		this.data = data;
		// The device table splits this key at ':' into its IP and Port columns.
		uid = ip + ":" + Constants.PORT;
	}

	@Override
	public void run() {
		try {
			updateUI("開始連線至 : " + ip);
			// Registered before connecting so the table shows the device as offline while the
			// connect blocks. The table looks up state through hm, so hm gets its entry first.
			// A later upload of a script with the same device replaces this thread in hm: the
			// replaced one stops sending and ends.
			ClientThread replaced = hm.put(uid, this);
			if (replaced != null) {
				replaced.setTransSwitch(false);
			}
			uidArray.add(uid);
			updateTableList();
			mClientSocket = new Socket(ip, Constants.PORT);
			updateUI("連線成功");
			ONLINE_STATE = "online";
			updateTableList();
			out = mClientSocket.getOutputStream();
			outString = new PrintWriter(mClientSocket.getOutputStream());
			strBuilder = new StringBuilder();

			// Runs until another thread replaces this one in hm. round goes back to 0 each time
			// transmission is restarted.
			while (hm.get(uid) == this) {
				int round = 0;
				int len = 0;
				while (transSwitch) {
					if (round == 0) {
						// The last column is never sent, hence length - 1.
						updateUI(ip + "腳本總channel數:" + (data[0].length - 1) + ", " + "總共有" + data.length + "行");
					} else {
						updateUI("第" + (round + 1) + "輪");
					}
					time = System.currentTimeMillis();

					if (Constants.DEBUG) {
						System.out.println(Constants.INTERVAL);
					}

					for (int i = 0; i < data.length; i++) {
						// 最後一欄不送出
						for (int j = 0; j < data[i].length - 1; j++) {
							// Blank cells are stored as null and hold no digit.
							if (data[i][j] != null) {
								strBuilder.append(data[i][j]);
							}
						}
						System.out.println(strBuilder.toString());
						if (Constants.NEW_PROTOCOL) {
							//新版協定
							out.write(convert2HexArray(strBuilder.toString()));
							out.flush();
						} else {
							//舊版協定
							len = strBuilder.length() + 2;
							while (strBuilder.length() < len) {
								strBuilder.insert(0, "0");
							}
							outString.println(strBuilder.toString());
							outString.flush();
						}

						// 這個delete很重要,累積佔記憶體
						strBuilder.delete(0, strBuilder.length());
						Thread.sleep(Constants.INTERVAL);
						// Lets stop() end a round after the current row instead of after the whole
						// script.
						if (!transSwitch) {
							break;
						}
					}
					// Integer division, so only whole seconds are shown.
					System.out.println(ip + " 共花費 " + (System.currentTimeMillis() - time) / 1000 + "秒");
					if (Constants.DEBUG) {
						Thread.sleep(5000);
					}
					round++;
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
			ONLINE_STATE = "offline";
			updateTableList();
			updateUI(ip + "連線失敗!");
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			if (mClientSocket != null) {
				try {
					mClientSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void updateTableList() {
		for (Listener l : getListeners())
			l.updateDevicesTable(uidArray);
	}

	/**
	 * "start" and "stop" switch the buttons instead of being printed.
	 */
	private void updateUI(String s) {
		for (Listener l : getListeners())
			if (s.equals(Constants.START))
				l.changeButtonState(Constants.START);
			else if (s.equals(Constants.STOP))
				l.changeButtonState(Constants.STOP);
			else
				l.appendText(s);
	}

	public static Set<String> getUidArray() {
		return uidArray;
	}

	public static ConcurrentHashMap<String, ClientThread> getHm() {
		return hm;
	}

	public String getONLINE_STATE() {
		return ONLINE_STATE;
	}

	public void setTransSwitch(boolean transSwitch) {
		this.transSwitch = transSwitch;
	}

	/**
	 * 不夠位數的在前面補0，保留len的長度位數字
	 *
	 * @param str 原字串
	 * @param len 位數
	 * @return 不夠位數的可以補上0，多餘位數則不影響
	 */
	private static String addZeroForNum(@NotNull String str, int len) {
		int strLen = str.length();
		if (strLen < len) {
			while (strLen < len) {
				StringBuffer sb = new StringBuffer();
				sb.append("0").append(str);// 左補0
				str = sb.toString();
				strLen = str.length();
			}
		}
		return str;
	}

	/**
	 * Builds a fixed 59-byte frame. It holds the 7-byte header, then 3 bytes for each group of up
	 * to 8 octal digits, with room for 17 groups. Unused bytes stay 0xFF.
	 */
	private byte[] convert2HexArray(String octStr) {
		int len = 59;// 這是預設長度
		byte[] hexBytes = new byte[len];
		String headerStr = "%%%lcw=";
		Arrays.fill(hexBytes, (byte) 0xFF);

		// 寫入位置
		int index = 0;
		// 放入前7個byte,%%%lcw=
		for (byte b : headerStr.getBytes(StandardCharsets.UTF_8)) {
			hexBytes[index] = b;
			index++;
		}

		// 轉為16進制
		StringBuffer sb = new StringBuffer();
		int deci = 0;
		StringBuffer temp = null;
		// Eight octal digits are at most 24 bits, so six hex digits always suffice. For example,
		// "00000017" is 15, which gives "00000F" and the bytes 0x00 0x00 0x0F. A non-octal digit
		// throws NumberFormatException.
		for (int i = 0; i < octStr.length(); i += 8) {
			if (i + 8 < octStr.length()) {
				deci = Integer.valueOf(octStr.substring(i, i + 8), 8);
			} else {
				deci = Integer.valueOf(octStr.substring(i), 8);
			}
			temp = new StringBuffer(Integer.toHexString(deci));
			while (temp.length() < 6) {
				temp.insert(0, "0");
			}
			sb.append(temp);
		}

		octStr = sb.toString().toUpperCase(Locale.ROOT);
		for (int i = 0; i < octStr.length(); i += 2) {
			String byteStr = octStr.substring(i, i + 2);
			hexBytes[index] = (byte) Integer.parseInt(byteStr, 16);
			index++;
		}

		return hexBytes;
	}
}
