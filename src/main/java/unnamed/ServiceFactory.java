/*
 * Process-wide holder of the service objects: getInstance creates one factory with the data mode
 * from DefaultConfig, and each getter builds its service on the first call and reuses it
 * afterwards. The mode picks the implementation: MOCK gives a LocalCacheManager for manga and null
 * from every other getter, FAILED gives null from all getters, and any other mode builds the real
 * implementations with App.getContext(). Outside the default mode, callers must therefore expect
 * null.
 */
package unnamed;

import com.zalsavel.mangarock.android.shaolin.App;

public class ServiceFactory{
    private DataMode mode;
    /**
     * volatile makes the double-checked locking in getInstance work, so a thread that sees a
     * non-null instance also sees its mode set.
     */
    private static volatile ServiceFactory instance;
    
    private MangaService mangaService;
    private SourceService sourceService;
    private ChapterService chapterService;
    private DownloadService downloadService;
    private AccountService accountService;
    private ScheduledTaskService scheduledTaskService;
    
    /**
     * Guards only the creation of the factory instance.
     */
    private static Object lock = new Object();
    
    private ServiceFactory(DataMode mode){
        this.mode = mode;
    }
    
    public static ServiceFactory getInstance(){
        // The first check skips locking once the instance exists; the second check, inside the
        // lock, stops two threads that both saw null from creating two factories.
        if (instance == null){
            synchronized (lock) {            
                if (instance == null){
                    // The mode is read once here and fixed for the factory's lifetime.
                    instance = new ServiceFactory(DefaultConfig.getDataMode());
                }
            }
        }
        return instance;
    }
    
    public MangaService getMangaService(){
        // In FAILED mode the field stays null, so each call runs the switch again and returns
        // null.
        if (mangaService == null){
            switch (mode) {
                case MOCK:
                    // The manga service is the only one that MOCK mode builds.
                    mangaService = new LocalCacheManager(App.getContext());
                    break;
                case FAILED:
                	break;
                default:
                    mangaService = new MangaSyncManager(App.getContext());
                    break;
            }
            
        }
        
        return mangaService;
    }
    
    public DownloadService getDownloadService(){
        if (downloadService == null){
            // The remaining getters share one rule: MOCK falls through to FAILED, and both leave
            // the service null.
            switch (mode) {
                case MOCK:
                case FAILED:
                	break;
                default:
                    downloadService = new DownloadTaskManager(App.getContext());
                    break;
            }
            
        }
        
        return downloadService;
    }
    
    public ScheduledTaskService getScheduledTaskService(){
        if (scheduledTaskService == null){
            switch (mode) {
                case MOCK:
                case FAILED:
                	break;
                default:
                	scheduledTaskService = new ScheduledTaskController(App.getContext());
                	break;
            }
            
        }
        
        return scheduledTaskService;
    }
    
    public SourceService getSourceService(){
        if (sourceService == null){
            switch (mode) {
                case MOCK:
                case FAILED:
                	break;
                default:
                	sourceService = new MangaSourceRepository(App.getContext());
                	break;
            }
        }
        
        return sourceService;
    }
    
    public ChapterService getChapterService(){
        if (chapterService == null){
            switch (mode) {
                case MOCK:
                case FAILED:
                    break;
                default:
                    chapterService = new ChapterServiceImpl(App.getContext());
                break;
            }
        }
        
        return chapterService;
    }
    
    public AccountService getAccountService(){
        if (accountService == null){
            switch (mode) {
                case MOCK:
                case FAILED:
                    break;
                default:
                	accountService = new UserAccountSync(App.getContext());
                    break;
            }
            
        }
        
        return accountService;
    }
    
    
}
