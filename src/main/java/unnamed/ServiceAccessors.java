/*
 * Each getter returns a service from ServiceFactory.getInstance(). The app country is the
 * exception and comes from AppPreferences.
 */
package unnamed;

/**
 * Static shortcuts to ServiceFactory's services.
 */
public class ServiceAccessors {

	public static String getAppCountry() {
		return AppPreferences.getAppCountry();
	}

	public static AccountService getAccountManager() {
		return ServiceFactory.getInstance().getAccountService();
	}

	/**
	 * Returns the MangaService under the name getCacheManager.
	 */
	public static MangaService getCacheManager() {
		return ServiceFactory.getInstance().getMangaService();
	}

	public static SourceService getSourceService() {
		return ServiceFactory.getInstance().getSourceService();
	}

	public static DownloadService getDownloadService() {
		return ServiceFactory.getInstance().getDownloadService();
	}

	public static ChapterService getChapterService() {
		return ServiceFactory.getInstance().getChapterService();
	}

	/**
	 * Returns the ScheduledTaskService under the name getTaskScheduler.
	 */
	public static ScheduledTaskService getTaskScheduler() {
		return ServiceFactory.getInstance().getScheduledTaskService();
	}
}
