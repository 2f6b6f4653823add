/*
 * Loads a CSV script per device, starts one ClientThread for each device, and turns clicks in
 * MonitorWindow into calls on those threads. updateScript fills map and then startSocketConnect
 * creates the threads. Those threads report back through listener, whose methods move all Swing
 * work onto the event thread. start and stop switch sending on and off in every thread registered
 * in ClientThread's shared set. updateDevicesTable and start share the lock, so a table rebuild
 * and a start never walk the shared set at the same time.
 */
import common.Constants;

import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

public class LCWAutoRun {
	/**
	 * Device IP mapped to its script rows; replaced on each successful upload.
	 */
	private static HashMap<String, String[][]> map = new HashMap<>();
	static ArrayList<String> uidArray = new ArrayList<>();
	static HashMap<String, ClientThread> hm = new HashMap<>();
	private static ScriptReadHelper mScriptReadHelper;
	private static MonitorWindow mClientFrame;
	/**
	 * A cached pool gives each ClientThread its own pool thread. A thread keeps its slot while it
	 * stays the one registered for its device.
	 */
	private static ExecutorService mExecutorService = Executors.newCachedThreadPool();
	private static Lock lock = new ReentrantLock();
	private static boolean debug = false;

	public static void main(String[] args) {
		mClientFrame = new MonitorWindow();
		// The window's close button does nothing; only the Exit button ends the program.
		mClientFrame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		int w = Toolkit.getDefaultToolkit().getScreenSize().width;
		int h = Toolkit.getDefaultToolkit().getScreenSize().height;
		mClientFrame.setLocation((w - mClientFrame.WIDTH) / 2, (h - mClientFrame.HEIGHT) / 2);
		mClientFrame.setVisible(true);

		// 設定Gui事件監聽
		mClientFrame.setGuiActionListener(guiListener);
	}

	/**
	 * debug時印出map內容
	 *
	 * @param map 腳本內容
	 */
	private static void printMapValue(HashMap<String, String[][]> map) {
		for (String key : map.keySet()) {
			String[][] value = map.get(key);
			// Walks a fixed 180 × 112 grid. The cells are read only when debug is set, and then
			// every script needs at least that many rows and columns.
			for (int i = 0; i < 180; i++) {
				for (int j = 0; j < 112; j++) {
					if (debug) {
						System.out.print(value[i][j]);
					}
				}
			}
		}
	}

	private synchronized static void sendMessageToUi(String s) {
		if (mClientFrame != null)
			mClientFrame.setMessage(s);
	}

	static ObservableRunnable.Listener listener = new ObservableRunnable.Listener() {
		@Override
		public void appendText(final String s) {
			// Client threads call the listener; Swing is changed only on its event thread.
			SwingUtilities.invokeLater(() -> sendMessageToUi(s));
		}

		@Override
		public void changeButtonState(String state) {
			if (!SwingUtilities.isEventDispatchThread()) {
				// Re-posts the same call onto the event thread and returns, so the button changes
				// below always run there.
				SwingUtilities.invokeLater(() -> changeButtonState(state));
				return;
			}
			if (state.equals(Constants.START)) {
				mClientFrame.btnStart.setEnabled(false);
				mClientFrame.btnStop.setEnabled(true);
			} else if (state.equals(Constants.STOP)) {
				mClientFrame.btnStop.setEnabled(false);
				mClientFrame.btnStart.setEnabled(true);
			}
		}

		@Override
		public void updateDevicesTable(Set<String> members) {
			// Client threads call this concurrently; the rebuild runs on the event thread, and the
			// lock allows only one table rebuild at a time.
			if (!SwingUtilities.isEventDispatchThread()) {
				SwingUtilities.invokeLater(() -> updateDevicesTable(members));
				return;
			}
			lock.lock();
			try {
				DefaultTableModel mDefaultTableModel = (DefaultTableModel) mClientFrame.jtaOnline.getModel();
				mDefaultTableModel.setRowCount(0);
				for (String member : members) {
					String[] tmp = new String[3];
					// Splits a key of the form "ip:3000" at its first ':'. The IP column gets "ip"
					// and the Port column gets "3000".
					tmp[0] = member.substring(0, member.indexOf(":"));
					tmp[1] = member.substring(member.indexOf(":") + 1);
					// ClientThread puts itself in hm before it adds its key to the set, so this
					// lookup finds an entry for every listed key.
					tmp[2] = ClientThread.getHm().get(member).getONLINE_STATE();
					mDefaultTableModel.addRow(tmp);
				}
				// A new centred renderer is installed on each rebuild, so every cell in the table
				// is centred.
				DefaultTableCellRenderer mDefaultTableCellRenderer = new DefaultTableCellRenderer();
				mDefaultTableCellRenderer.setHorizontalAlignment(SwingConstants.CENTER);
				mClientFrame.jtaOnline.setDefaultRenderer(Object.class, mDefaultTableCellRenderer);
			} finally {
				lock.unlock();
			}
		}
	};

	static GuiActionListener guiListener = new GuiActionListener() {
		@Override
		public boolean updateScript(String path) {
			mScriptReadHelper = new ScriptReadHelper(path);
			sendMessageToUi("讀取腳本內容...");
			map = mScriptReadHelper.startRead();

			// Channel counts are reported before the empty check, so they show even when the
			// upload fails.
			for (Map.Entry<String, Integer> entry : mScriptReadHelper.getChannel().entrySet())
				sendMessageToUi(entry.getKey() + "總共頻道數 : " + entry.getValue());
			if (map == null || map.isEmpty()) {
				// Returning false leaves the Upload button enabled in MonitorWindow.
				return false;
			}
			printMapValue(map);
			startSocketConnect();
			// Because a terminated pool is also shut down, this is false only once the pool has
			// terminated.
			if (!mExecutorService.isTerminated() || !mExecutorService.isShutdown()) {
				mClientFrame.btnStart.setEnabled(true);
			}
			return true;
		}

		@Override
		public void start() {
			if (ClientThread.getUidArray().size() == 0) {
				sendMessageToUi("尚未連接裝置!");
				return;
			}
			sendMessageToUi("開始傳送腳本");
			mClientFrame.btnStart.setEnabled(false);
			mClientFrame.btnStop.setEnabled(true);
			mClientFrame.jcb.setEnabled(false);
			lock.lock();
			// Held so that no table rebuild runs while sending is being switched on.
			for (String uid : ClientThread.getUidArray()) {
				ClientThread.getHm().get(uid).setTransSwitch(true);
			}
			lock.unlock();
		}

		@Override
		public void stop() {
			mClientFrame.btnStop.setEnabled(false);
			mClientFrame.btnStart.setEnabled(true);
			mClientFrame.jcb.setEnabled(true);
			// Runs without the lock, and each thread stops after the row it is currently sending.
			for (String uid : ClientThread.getUidArray()) {
				ClientThread.getHm().get(uid).setTransSwitch(false);
			}
			sendMessageToUi("停止傳送腳本");
		}

		@Override
		public void pause() {

		}

		@Override
		public void setPeriod(String time) {
			// Labels from the combo box become milliseconds. Each thread sleeps this long after
			// every row, so with "0.25s" a 100-row script takes about 25 s per round. An unknown
			// label leaves the interval as it was.
			switch (time) {
				case "1s":
					Constants.INTERVAL = 1000L;
					break;
				case "0.5s":
					Constants.INTERVAL = 500L;
					break;
				case "0.25s":
					Constants.INTERVAL = 250L;
					break;
				case "0.125s":
					Constants.INTERVAL = 125L;
					break;
				default:
					break;
			}
		}

		@Override
		public void newProtocol(boolean selected) {
			// Threads check this flag for each row, so a change affects the very next row sent.
			Constants.NEW_PROTOCOL = selected;
		}
	};

	private static void startSocketConnect() {
		for(String key: map.keySet()) {
			ClientThread mClientThread = new ClientThread(key, map.get(key));
			// Registered before execute so the thread's first messages reach the window.
			mClientThread.registerListener(listener);
			mExecutorService.execute(mClientThread);
		}
	}
}
