package unnamed;

import android.app.Application;

public class LazyComponents {
	private Application application;
	private ReaderStore store;
	private ReaderSettings settings;
	private Object lock = new Object();
	
	public LazyComponents(Application application) {
		this.application = application;
	}
	
	/**
	 * Created on first request under lock, which is separate from the monitor guarding
	 * getSettings, so the two getters never block each other.
	 */
	public ReaderStore getStore() {
		synchronized (lock) {
			if (store == null) {
				store = new ReaderStore(application);
			}
			return store;
		}
	}
	
	public synchronized ReaderSettings getSettings() {
		if (settings == null) {
			settings = new ReaderSettings();
		}
		return settings;
	}
	
	
}
