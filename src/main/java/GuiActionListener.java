/**
 * 用來提供給GUI事件的監聽
 */
public interface GuiActionListener {

	/**
	 * 更新腳本被點擊
	 *
	 * @return 腳本是否更新成功
	 */
	boolean updateScript(String path);

	/**
	 * 開始和裝置連線事件被觸發
	 */
	void start();

	/**
	 * 停止和裝置連線事件被觸發
	 */
	void stop();

	/**
	 * 暫停連線事件被觸發
	 */
	void pause();

	/**
	 * 修改發送delay方式
	 */
	void setPeriod(String time);

	/**
	 * 是否使用新協定
	 */
	void newProtocol(boolean selected);
}
