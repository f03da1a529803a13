/*
 * Base class for services: the constructor sets the logger and the context, and takes the shared
 * cache repository from OrmliteMangaCache.getInstance for subclasses to use.
 */
package unnamed;

import android.content.Context;

public class BaseService {
    protected CacheRepository repository;
    protected Context context;
    protected Logger logger;

    public BaseService(Context context){
        logger = LoggerFactory.getLogger();
        setContext(context);        
        this.repository = OrmliteMangaCache.getInstance(context);
    }
    
    public void setContext(Context context){
        this.context = context;
    }
    
}
