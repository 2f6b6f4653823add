import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A Runnable that reports its progress to registered listeners. Listeners may be registered from
 * the GUI thread while the running thread walks them.
 */
public abstract class ObservableRunnable implements Runnable {

	private List<Listener> listeners = new CopyOnWriteArrayList<>();

	public interface Listener {

		void appendText(String s);

		void changeButtonState(String state);

		void updateDevicesTable(Set<String> members);
	}

	public void registerListener(Listener l) {
		listeners.add(l);
	}

	protected List<Listener> getListeners() {
		return listeners;
	}
}
