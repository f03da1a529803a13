package unnamed;

/**
 * Static shortcuts to ServiceFactory's services. Each method returns the service named by its
 * return type, not by its method name.
 */
public class ServiceAccessors {

	public static String getAppName() {
		// Returns the app country preference.
		return AppPreferences.getAppCountry();
	}

	public static AccountService getAccountManager() {
		return ServiceFactory.getInstance().getAccountService();
	}

	public static MangaService getCacheManager() {
		return ServiceFactory.getInstance().getMangaService();
	}

	public static SourceService getDownloadManager() {
		return ServiceFactory.getInstance().getSourceService();
	}

	public static DownloadService getNetworkManager() {
		return ServiceFactory.getInstance().getDownloadService();
	}

	public static ScheduledTaskService getSettingsManager() {
		return ServiceFactory.getInstance().getScheduledTaskService();
	}

	public static ChapterService getMangaRepository() {
		return ServiceFactory.getInstance().getChapterService();
	}

	public static MangaService getLocationDetector() {
		return ServiceFactory.getInstance().getMangaService();
	}

	public static ScheduledTaskService getTaskScheduler() {
		return ServiceFactory.getInstance().getScheduledTaskService();
	}

	public static DownloadService getDownloadDao() {
		return ServiceFactory.getInstance().getDownloadService();
	}

	public static ChapterService getChapterApi() {
		return ServiceFactory.getInstance().getChapterService();
	}
}
