package unnamed;

import android.app.Application;

public class LazyComponents {
	private Application application;
	private ReaderStore store;
	private ImageJobRunner jobRunner;
	private Object lock = new Object();
	
	public LazyComponents(Application application) {
		this.application = application;
	}
	
	/**
	 * Created on first request under lock, which is separate from the monitor guarding
	 * getJobRunner, so the two getters never block each other.
	 */
	public ReaderStore getStore() {
		synchronized (lock) {
			if (store == null) {
				store = new ReaderStore(application);
			}
			return store;
		}
	}
	
	public synchronized ImageJobRunner getJobRunner() {
		if (jobRunner == null) {
			jobRunner = new ImageJobRunner();
		}
		return jobRunner;
	}
	
	
}
