/*
 * Builds the fixed-layout control window. It has a scrolling message log, a read-only device
 * table, file selection and upload, start/stop/exit buttons, an interval combo box and a protocol
 * checkbox. Button, combo and checkbox actions are handed to the GuiActionListener set by
 * setGuiActionListener. The program's listener fills jtaOnline and enables or disables btnStart,
 * btnStop and jcb from outside. Start and Stop begin disabled, and Upload begins disabled until a
 * file is chosen.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

public class MonitorWindow extends JFrame implements ActionListener {

	/**
	 * These instance fields hide the ImageObserver constants of the same names that JFrame
	 * inherits, so mClientFrame.WIDTH gives 700 here.
	 */
	public final int WIDTH = 700;
	public final int HEIGHT = 660;

	/**
	 * Path of the most recently approved file, kept so Upload can send it later.
	 */
	private String path = null;
	JButton btnStart = new JButton("開始");
	JButton btnStop = new JButton("停止");
	private JButton btnExit = new JButton("離開");
	JButton btnSelect = new JButton("選擇");
	JButton btnUpdate = new JButton("上傳");
	private JTextArea jtaMessage = new JTextArea();
	private JTextArea jtaFilePath = new JTextArea();
	// 建立表格
	private String[] colTitles = { "IP", "Port", "Status" };
	private String[][] rowData = null;

	/**
	 * Its three columns match the IP, Port and Status strings the device-table rebuild adds per
	 * row.
	 */
	private DefaultTableModel mDefaultTableModel = new DefaultTableModel(rowData, colTitles) {
		@Override
		public boolean isCellEditable(int row, int column) {
			return false; // 使表格不可編輯
		}
	};

	public JTable jtaOnline = new JTable(mDefaultTableModel);

	JScrollPane jspMsg = new JScrollPane(jtaMessage);
	
	JScrollPane jspOnline = new JScrollPane(jtaOnline);

	JFileChooser jfc = new JFileChooser(new File("."));

	GuiActionListener mGuiActionListener;

	String[] options = { "1s", "0.5s", "0.25s", "0.125s" };
	JComboBox<String> jcb = new JComboBox<>(options);

	JCheckBox jcbProtocol = new JCheckBox("New Protocol");
	
	JLabel intervalLabel = new JLabel("間隔時間");

	public MonitorWindow() {
		setTitle("監控視窗v2.2.1");
		setSize(WIDTH, HEIGHT);
		setResizable(false);
		// With no layout manager, each component is placed by the absolute bounds set below.
		setLayout(null);
		// 設定所有組件

		intervalLabel.setBounds(400, 500, 100, 40);
		jcb.setBounds(400, 540, 140, 20);
		jcbProtocol.setBounds(400, 460, 140, 20);
		btnStart.setBounds(20, 520, 100, 60);
		btnStop.setBounds(140, 520, 100, 60);
		btnExit.setBounds(260, 520, 100, 60);
		btnSelect.setBounds(260, 460, 60, 20);
		btnUpdate.setBounds(320, 460, 60, 20);
		btnStart.setFont(new Font("Microsoft YaHei", Font.BOLD, 18));
		btnStop.setFont(new Font("Microsoft YaHei", Font.BOLD, 18));
		btnExit.setFont(new Font("Microsoft YaHei", Font.BOLD, 18));
		btnSelect.setFont(new Font("Microsoft YaHei", Font.BOLD, 12));
		btnUpdate.setFont(new Font("Microsoft YaHei", Font.BOLD, 12));
		btnStart.setEnabled(false);
		btnStop.setEnabled(false);
		btnUpdate.setEnabled(false);
		// 新增
		add(intervalLabel);
		add(btnStart);
		add(btnStop);
		add(btnExit);
		add(btnSelect);
		add(btnUpdate);
		add(jcb);
		add(jcbProtocol);

		jtaFilePath.setBounds(20, 460, 240, 20);
		jtaFilePath.setEditable(false);
		jtaFilePath.setFont(new Font("新細明體", Font.BOLD, 16));
		add(jtaFilePath);
		jtaFilePath.setBackground(Color.LIGHT_GRAY);

		jtaMessage.setLineWrap(true); // 自動斷行
		jtaMessage.setEditable(false); // 不可編輯狀態
		jtaMessage.setFont(new Font("新細明體", Font.BOLD, 16));
		jspMsg.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		jspMsg.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		jspMsg.setBounds(20, 20, 360, 400);
		// 新增一個AdjustmentListener，實現成捲動到最底
		jspMsg.getVerticalScrollBar().addAdjustmentListener(new AdjustmentListener() {
			@Override
			public void adjustmentValueChanged(AdjustmentEvent e) {
				// Any change to the scroll bar, including a user drag, is reset to the maximum, so
				// the log always shows its newest line.
				e.getAdjustable().setValue(e.getAdjustable().getMaximum());
			}
		});
		add(jspMsg);

		jspOnline.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		jspOnline.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
		jspOnline.setBounds(400, 20, 270, 400);
		add(jspOnline);

		// 添加事件監聽
		btnSelect.addActionListener(this);
		btnUpdate.addActionListener(this);
		btnStart.addActionListener(this);
		btnStop.addActionListener(this);
		btnExit.addActionListener(e -> System.exit(0));

		// The first option is selected before this listener is added, so no event fires for "1s"
		// until the user picks an item.
		jcb.addActionListener(e -> {
			JComboBox comboBox = (JComboBox) e.getSource();
			Object selected = comboBox.getSelectedItem();
			mGuiActionListener.setPeriod((String) selected);
		});

		jcbProtocol.addActionListener(e -> {
			AbstractButton absB = (AbstractButton) e.getSource();
			// Passes the checkbox's state after the click.
			boolean selected = absB.getModel().isSelected();
			System.out.println(selected);
			mGuiActionListener.newProtocol(selected);
		});

		FileNameExtensionFilter filter = new FileNameExtensionFilter("Only CSV file", "csv");
		// Removing the accept-all filter leaves CSV as the only choosable filter in the dialog.
		jfc.setAcceptAllFileFilterUsed(false);
		jfc.addChoosableFileFilter(filter);
	}

	public void setMessage(String s) {
		// Lines end with "\r\n" so each message starts on its own line.
		jtaMessage.append(s + "\r\n");
	}

	public void setGuiActionListener(GuiActionListener listener) {
		this.mGuiActionListener = listener;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The cast holds because this window is the action listener only for the four buttons
		// registered above.
		JButton jbt = (JButton) e.getSource();
		if (jbt == btnSelect) {
			int returnValue = jfc.showOpenDialog(null);
			if (returnValue == JFileChooser.APPROVE_OPTION) {
				// Upload becomes possible only after a file is approved. Cancelling leaves the
				// earlier path and button state as they were.
				btnUpdate.setEnabled(true);
				path = jfc.getSelectedFile().getAbsolutePath();
				jtaFilePath.setText(path);
				setMessage("檔案為 : " + path);
			}
		} else if (jbt == btnUpdate) {
			if (path == null) {
				return;
			}
			setMessage("開始上傳 : " + path);
			if (mGuiActionListener.updateScript(path)) {
				// After a successful upload, Upload stays disabled until another file is chosen.
				// After a failed one it stays enabled, so the user can try again.
				btnUpdate.setEnabled(false);
			}
		} else if(jbt == btnStart) {
			mGuiActionListener.start();
		} else if(jbt == btnStop) {
			mGuiActionListener.stop();
		}
	}
}
