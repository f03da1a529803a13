/*
 * Keeps the OrmLite table set for the app database in one place. onCreate builds every table.
 * onUpgrade either drops and rebuilds everything for versions below 5, or applies small cumulative
 * steps from version 5 up. Each upgrade helper touches one table and rethrows SQL failures as
 * RuntimeException, so a failed upgrade stops the open. A static counter shared by all instances
 * decides when close really releases the database.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.zalsavel.mangarock.android.lib.model.Favorite;
import com.zalsavel.mangarock.android.lib.model.Manga;
import com.zalsavel.mangarock.android.lib.model.MangaCategory;
import com.zalsavel.mangarock.android.lib.model.MangaCategoryMap;
import com.zalsavel.mangarock.android.lib.model.MangaChapter;
import com.zalsavel.mangarock.android.lib.model.MangaDownloadInfo;
import com.zalsavel.mangarock.android.lib.model.MangaSource;
import com.zalsavel.mangarock.android.lib.model.MangaUpdateInfo;
import com.zalsavel.mangarock.android.lib.model.RecentManga;
import com.zalsavel.mangarock.android.lib.model.RequestHeader;
import com.zalsavel.mangarock.android.lib.model.SourceHeader;
import com.zalsavel.mangarock.android.lib.tasks.ScheduledTask;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Opens the app database at schema version 8 through OrmLite, creates every table on first open,
 * and migrates older files in onUpgrade.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	// Set in the constructor and used to log every create, drop and upgrade failure before it is
	// rethrown.
	private Logger logger;
	// Static, so it is shared by all helper instances: each one raises it when made, and close()
	// releases the database only when decrementing this gives exactly zero.
	private static  AtomicInteger openCount = new AtomicInteger(0);
	
	public DatabaseHelper(Context context) {
		// Raising the version number makes SQLite call onUpgrade with the stored version, so each
		// bump needs a matching case there.
		super(context, "mangarock.db", null, 8);
		// Assigning this after super works because the SQLiteOpenHelper constructor does not open
		// the database, so onCreate and onUpgrade can only run later, once the logger is set.
		logger = LoggerFactory.getLogger();
		// Every constructed helper counts once, whether or not it ever opens the database, and
		// must be matched by one close.
		openCount.incrementAndGet();
	}

	// Runs when the database is first created, and again from onUpgrade after the tables are
	// dropped.
	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
		try {
			logger.log(DatabaseHelper.class.getName() + " onCreate");
			// Any SQLException stops table creation and is rethrown as a RuntimeException, so
			// opening the database fails instead of going on with fewer tables.
			TableUtils.createTable(connectionSource, Manga.class);
			TableUtils.createTable(connectionSource, MangaSource.class);
			TableUtils.createTable(connectionSource, MangaCategory.class);
			TableUtils.createTable(connectionSource, SourceCategoryMap.class);
			TableUtils.createTable(connectionSource, MangaChapter.class);
			TableUtils.createTable(connectionSource, Favorite.class);
			TableUtils.createTable(connectionSource, RecentManga.class);
			TableUtils.createTable(connectionSource, MangaUpdateInfo.class);
			TableUtils.createTable(connectionSource, DownloadTask.class);
			TableUtils.createTable(connectionSource, DownloadFile.class);
			TableUtils.createTable(connectionSource, RequestHeader.class);
			TableUtils.createTable(connectionSource, SourceHeader.class);
			TableUtils.createTable(connectionSource, MangaDownloadInfo.class);
			// added in db v6
			TableUtils.createTable(connectionSource, PoolEntry.class);
			TableUtils.createTable(connectionSource, ScheduledTask.class);
		} catch (SQLException e) {
			logger.log(DatabaseHelper.class.getName() + "Can't create database" + e.getMessage());
			throw new RuntimeException(e);
		}
	}

	// Drops each listed table. The true flag ignores tables that do not exist. The full-rebuild
	// upgrade paths call this before onCreate.
	private void dropAllTables() {
		try {
			TableUtils.dropTable(connectionSource, Manga.class, true);
			TableUtils.dropTable(connectionSource, MangaSource.class, true);
			TableUtils.dropTable(connectionSource, MangaCategory.class, true);
			TableUtils.dropTable(connectionSource, SourceCategoryMap.class, true);
			TableUtils.dropTable(connectionSource, MangaChapter.class, true);
			TableUtils.dropTable(connectionSource, Favorite.class, true);
			TableUtils.dropTable(connectionSource, RecentManga.class, true);
			TableUtils.dropTable(connectionSource, MangaUpdateInfo.class, true);
			TableUtils.dropTable(connectionSource, DownloadTask.class, true);
			TableUtils.dropTable(connectionSource, DownloadFile.class, true);
			TableUtils.dropTable(connectionSource, RequestHeader.class, true);
			TableUtils.dropTable(connectionSource, SourceHeader.class, true);
			TableUtils.dropTable(connectionSource, ScheduledTask.class, true);
		} catch (SQLException e) {
			logger.log(DatabaseHelper.class.getName() + "Can't drop database" + e.getMessage());
			throw new RuntimeException(e);
		}
	}
	
	// Called only when upgrading from versions 1 to 3.
	private void dropCategoryMapTable() {
		try {
			// MangaCategoryMap is not among the tables onCreate makes, so after this old-version
			// path it stays gone.
			TableUtils.dropTable(connectionSource, MangaCategoryMap.class, true);
		} catch (SQLException e) {
			logger.log(DatabaseHelper.class.getName() + "Can't drop database" + e.getMessage());
			throw new RuntimeException(e);
		}
	}

	// Called only when upgrading from version 4.
	private void dropDownloadInfoTable() {
		try {
			// The onCreate call that follows makes MangaDownloadInfo again, empty.
			TableUtils.dropTable(connectionSource, MangaDownloadInfo.class, true);
		} catch (SQLException e) {
			logger.log(DatabaseHelper.class.getName() + "Can't drop database" + e.getMessage());
			throw new RuntimeException(e);
		}
	}

	/**
	 * added in db v6
	 */
	private void createBookmarkTable() {
		try {
			// Upgrade step from version 5. It adds the Bookmark table and leaves existing tables
			// and rows untouched.
			TableUtils.createTable(connectionSource, PoolEntry.class);
		} catch (SQLException e) {
			logger.log(DatabaseHelper.class.getName() + "Can't creare table" + e.getMessage());
			throw new RuntimeException(e);
		}
	}

	/**
	 * added in db v7
	 */
	private void addSourceCompleteColumn(SQLiteDatabase db, ConnectionSource connectionSource) {
		// Upgrade step from version 6. SQLite ADD COLUMN leaves is_complete NULL in every existing
		// row.
		String alterAddIsComplete = "ALTER TABLE MangaSource ADD is_complete SMALLINT";
		// execSQL throws android.database.SQLException, which is unchecked, so a failure here
		// leaves onUpgrade without the catch used by the other steps.
		db.execSQL(alterAddIsComplete);
	}

	/**
	 * added in db v8
	 */
	private void recreateRequestHeaderTable(SQLiteDatabase db, ConnectionSource connectionSource) {
		// Upgrade step from version 7. All stored request headers are discarded and the table is
		// rebuilt from the current RequestHeader mapping. There is no IF EXISTS, so the table must
		// exist here.
		String dropSourceHeader = "DROP TABLE RequestHeader";
		db.execSQL(dropSourceHeader);
		try{
			// Made through OrmLite, so the new columns follow the current RequestHeader
			// annotations.
			TableUtils.createTable(connectionSource, RequestHeader.class);
		} catch (SQLException e) {
			logger.log(DatabaseHelper.class.getName() + "Can't creare table" + e.getMessage());
			throw new RuntimeException(e);
		}
	}
	
	// SQLiteOpenHelper calls this when the stored version is lower than the 8 given in the
	// constructor, and records 8 once it returns.
	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		// Calls with the same or a lower version change nothing.
		if (oldVersion >= newVersion)
			return;
			
		// from version 5 on, each step falls through to the next one
		switch (oldVersion) {
		// Versions 1 to 4 are rebuilt from scratch and lose all stored rows. From 5 on, a version
		// 5 file runs the 5, 6 and 7 steps in turn to reach 8.
		case 1:
		case 2:
		case 3:
			// The mapped tables go first, then the old category map, and then onCreate rebuilds
			// the current schema in one step to version 8.
			dropAllTables();
			dropCategoryMapTable();
			onCreate(db, connectionSource);
			break;
		case 4:
			dropAllTables();
			dropDownloadInfoTable();
			onCreate(db, connectionSource);
			break;
        case 5:
        	createBookmarkTable();
		// A version 6 file starts here and runs only the 6 and 7 steps. A version 7 file runs only
		// the last step.
		case 6:
			addSourceCompleteColumn(db, connectionSource);
		case 7:
			// After this step the file matches version 8 and falls into default.
			recreateRequestHeaderTable(db, connectionSource);
		// New steps go above this default. It must stay last so that the fall-through ends here.
		default:
			return;
		}
		
	}
	
	// Example: making two helpers gives a count of 2. The first close brings it to 1 and keeps the
	// database open; the second brings it to 0 and closes it.
	@Override
	public void close() {
		// A call that leaves the count above or below zero keeps the database open.
		if(openCount.decrementAndGet() == 0) {			
			super.close();
		}
	}
	
	// Deletes every row of the table mapped by clazz. On SQL failure it prints the trace and
	// returns false instead of throwing.
	public boolean clearTable(Class<?> clazz){
		try {
			// Removes rows only; the table and its columns stay.
			TableUtils.clearTable(connectionSource, clazz);
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	

}
