/*
 * Generic ORMLite data access for Entity classes: most methods get the Dao for an entity class
 * from the shared helper and query, delete or save through it, while createInBatches and
 * updateByIntColumn use the raw SQLiteDatabase. Most methods catch SQLException and other
 * exceptions, log them and return null, 0 or nothing, so the caller never sees the failure. The
 * empty constructor leaves helper and database null, so a subclass must set both before any call.
 * The bulk save and delete methods take the Dao class from the first element of the collection.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

public abstract class BaseDataAccess implements DataAccess {
	protected DatabaseHelper helper;
	/**
	 * Raw database handle, used for the explicit transactions in createInBatches and for
	 * updateByIntColumn.
	 */
	protected SQLiteDatabase database;
	protected Context context;
	Logger logger = LoggerFactory.getLogger();
	
	protected BaseDataAccess() {
	}
	
	@SuppressWarnings("rawtypes")
	@Override
    public <T1, T2 extends Entity>List<T2> queryByField(T1 fieldValue, Class<T2> clazz, String fieldName) {
		// Stays null if the query throws, so callers must handle null as well as an empty list.
		List<T2> list = null;
		try {
            list = helper.<Dao<T2, Object>, T2>getDao(clazz).queryBuilder().where().eq(fieldName, fieldValue).query();
        } catch (SQLException e) {
            logger.error(e.getMessage());
        }
	    return list;
    }
	
	@Override
	@SuppressWarnings("unchecked")
	public <T extends Entity> T queryById(Object id, Class<T> clazz) {
		T t = null;
		try {
			// queryForId returns null when no row has that id, the same result as the exception
			// path.
			t = (T)helper.<Dao<T, Object>, T>getDao(clazz).queryForId(id);
		} catch (SQLException e) {
			logger.error(e.getMessage());
		}
		return t;
	}
	
	@Override
    public <T extends Entity> List<T> queryAll(Class<T> clazz) {
	    List<T> entities = null;
	    try {
	        entities = helper.getDao(clazz).queryForAll();
        } catch (SQLException e) {
            logger.error(e.getMessage());
        }
	    return entities;
    }
	
	@Override
	@SuppressWarnings("unchecked")
	public <T extends Entity> void deleteById(Object id, Class<T> clazz) {
		try {
			helper.<Dao<T, Object>, T>getDao(clazz).deleteById(id);
		} catch (SQLException e) {
			logger.error(e.getMessage());
		}
	}
	
	@Override
	public <T extends Entity> void deleteAllByIds(final List<Object>ids, final Class<T> clazz1) {
		if (ids != null && ids.size() > 0){
			try {
				final Dao dao = helper.getDao(clazz1);
				// Runs all the deletes as one ORMLite batch task instead of committing once per
				// id.
				dao.callBatchTasks(new Callable<Void>() {

					@Override
					public Void call() throws Exception {
						for (Object object : ids) {
							dao.deleteById(object);
						}
						return null;
					}
				});
			} catch (SQLException e) {
				logger.error(e.getMessage());
			} catch (Exception e) {
				logger.error(e.getMessage());
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public <T extends Entity> int deleteAllEntities(Collection<T> item) {
		int result = 0;
		if (item != null && item.size() > 0) {
			try {
				// The Dao is chosen from the first item's runtime class, so all items are expected
				// to share it. The result is the row count that delete reports, or 0 when the
				// collection is empty or the delete fails.
				Class clazz = item.iterator().next().getClass();
				result = helper.getDao(clazz).delete(item);
			} catch (SQLException e) {
				logger.error(e.getMessage());
			} catch (Exception e) {
				logger.error(e.getMessage());
			}
		}
		return result;
	}
	
	@Override
	public <T extends Entity> boolean clearTable(Class<T> clazz) {
	    // Has no exception handling, unlike the methods around it; the helper's boolean is
	    // returned as is.
	    return helper.clearTable(clazz);
	}
	
	@Override
	public <T extends Entity> void createOrUpdateAll(final Collection<T> collection) {
		if (collection != null && collection.size() > 0){
			try {
				Class clazz1 = collection.iterator().next().getClass();
				final Dao dao = helper.getDao(clazz1);
				dao.callBatchTasks(new Callable() {

					@Override
					public Object call() throws Exception {
						for (T t: collection) {
							dao.createOrUpdate(t);
						}
						return null;
					}
				});
			} catch (SQLException e) {
				logger.error(e.getMessage());
			} catch (Exception e) {
				logger.error(e.getMessage());
			}
		}
	}
	
	// saves the list in chunks of 500, each chunk as one batch task
	@Override
	public <T extends Entity> void createOrUpdateInBatches(final List<T> list) {
		if (list != null && list.size() > 0){
			try {
				Class clazz1 = list.iterator().next().getClass();
				final Dao dao = helper.getDao(clazz1);
				final int MAX_SAVE_COUNT = 500;
				int count = list.size();
				// For 1,201 items the loop runs at positions 0, 500 and 1000, giving chunks
				// [0,500), [500,1000) and [1000,1201); Math.min keeps the last end inside the
				// list.
				for (int position = 0; position < count; position += MAX_SAVE_COUNT) {
					// subList is a view backed by list, so list must not change size while the
					// chunks are saved.
					final List<T> subList = list.subList(position, Math.min(position + MAX_SAVE_COUNT, count));
					// An exception from one chunk leaves this loop, so later chunks are not
					// attempted, while earlier chunks have already been written.
					dao.callBatchTasks(new Callable(){

						@Override
						public Object call() throws Exception {
							for (T t : subList) {
								dao.createOrUpdate(t);
							}
							return null;
						}
					});
				}

			} catch (SQLException e) {
				logger.error(e.getMessage());
			} catch (Exception e) {
				logger.error(e.getMessage());
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public <T extends Entity> void createInBatches(List<T> list) {
		if (list != null && list.size() > 0){
			try {
				Class clazz = list.iterator().next().getClass();
				Dao dao = helper.getDao(clazz);
				// Each chunk of up to 2000 inserts gets its own transaction; for example, 4,500
				// items give transactions of 2000, 2000 and 500.
				int MAX_SAVE_COUNT = 2000;
				int count = list.size();
				for (int position = 0; position < count; position += MAX_SAVE_COUNT) {
					List<T> subList = list.subList(position, Math.min(position + MAX_SAVE_COUNT, count));
					 // Follows the standard Android pattern: endTransaction in the finally block
					 // commits only if setTransactionSuccessful ran, and otherwise rolls this
					 // chunk back.
					 database.beginTransaction();
					try {
						for (T t : subList) {
							// An exception from create skips setTransactionSuccessful, so this
							// chunk rolls back and the remaining chunks are not attempted.
							dao.create(t);
						}
						database.setTransactionSuccessful();
					} finally {
						database.endTransaction();
					}
				}
			} catch (SQLException e) {
				logger.error("CacheService", e.getMessage());
			} catch (Exception e) {
				logger.error("CacheService", e.getMessage());
			}
		}
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public <T extends Entity> void createOrUpdateEntity(T t) {
		// createOrUpdate inserts the row when its id is absent and updates it otherwise; the raw
		// Dao cast lets the entity's runtime class pick the Dao.
		try {
			((Dao) helper.getDao(t.getClass())).createOrUpdate(t);
		} catch (SQLException e) {
			logger.error(e.getMessage());
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public <T extends Entity> int deleteInBatches(List<T> list, Class<? extends Entity> clazz) {
		int result = 0;
		if (list != null && list.size() > 0){
			try {
				// Here the Dao comes from the clazz argument, not from the class of the list's
				// first element.
				Dao dao = helper.getDao(clazz);
				int MAX_DELETE_COUNT = 500;
				int count = list.size();
				for (int position = 0; position < count; position += MAX_DELETE_COUNT) {
					List<T> subList = (List<T>) list.subList(position, Math.min(position + MAX_DELETE_COUNT, count));
					if (subList != null && subList.size() != 0){
						// result adds up the rows deleted per chunk; for example, 1,200 items are
						// deleted in chunks of 500, 500 and 200. If a later chunk throws, the
						// count so far is still returned.
						result += dao.delete(subList);
					}
				}
			} catch (SQLException e) {
				logger.error(e.getMessage());
			} catch (Exception e) {
				logger.error(e.getMessage());
			}
		}
		return result;
	}
	
	/**
	 * Updates the rows of a table whose given column equals the value.
	 */
	@Override
	public int updateByIntColumn(String tableName, String column, int value, ContentValues contentValues){
		// The value is bound as a selection argument after conversion with value + "", so 42
		// becomes "42"; only the table and column names go into the SQL text. The return value is
		// the affected row count from SQLiteDatabase.update.
		String where = column + " = ?";
		return database.update(tableName, contentValues, where, new String[]{value + ""});
	}
	
}
