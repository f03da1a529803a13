/*
 * Syncs the signed-in Parse user's reading data and settings between this device and the account,
 * and manages the account's device list and push subscription. backup writes up to fifty recent
 * entries, all favorites and four settings onto the user object. restore reads the server copy
 * back, merges it into the local tables, and throws SyncConflictException when the server check
 * drops entries. Most methods do nothing, return false or throw when no user is signed in;
 * unregisterPush and the two validators do not look at the user.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;

import com.zalsavel.mangarock.android.lib.model.Favorite;
import com.zalsavel.mangarock.android.lib.model.RecentManga;
import com.parse.ParseCloud;
import com.parse.ParseUser;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserAccountSync extends BaseService implements AccountService {
    public UserAccountSync(Context context) {
        super(context);
    }

    private void clearPending() throws Exception {
    }

    @Override
    public void backup(boolean flag) throws Exception {
        ParseUser currentUser = ParseUser.getCurrentUser();
        if (currentUser != null) {
            if (flag) {
                clearPending();
            }
            // Both lists go through JSON, UTF-8 bytes and StreamUtils.zip, and are stored as byte
            // fields on the user object.
            Cursor cursor = repository.queryRecentManga(null);
            JSONArray array = new JSONArray();
            int size = 0;
            // Recent entries are taken in the cursor's order, so the fifty kept are whichever rows
            // the query returns first.
            cursor.moveToFirst();
            // At most 50 recent entries are backed up
            while (!(cursor.isAfterLast() || size >= 50)) {
                array.put(RecentManga.fromCursor(cursor).toParseJson());
                size = size + 1;
                cursor.moveToNext();
            }
            cursor.close();

            currentUser.put("zipRecent", StreamUtils.zip(new ByteArrayInputStream(array.toString().getBytes("UTF-8")), "zipRecent"));

            cursor = repository.queryFavorites(null);
            array=new JSONArray();

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                array.put(new Favorite().fromCursor(cursor).toParseJson());
                cursor.moveToNext();
            }
            cursor.close();
            currentUser.put("zipFavorite", StreamUtils.zip(new ByteArrayInputStream(array.toString().getBytes("UTF-8")), "zipFavorite"));

            // The existing settings object is reused so that keys set elsewhere survive; only
            // these four keys are overwritten.
            JSONObject androidPersonalizedSettings = currentUser.getJSONObject("androidPersonalizedSettings");
            if (androidPersonalizedSettings == null) {
                androidPersonalizedSettings = new JSONObject();
            }
            androidPersonalizedSettings.put("viewer-double-back-to-exit", AppPreferences.isViewerDoubleBackToExit());
            androidPersonalizedSettings.put("viewer-auto-download-next-chap", AppPreferences.isAutoDownloadNextChapter());
            androidPersonalizedSettings.put("download-with-wifi-only", AppPreferences.isDownloadWithWifiOnly());
            androidPersonalizedSettings.put("download-with-wifi-maximum", AppPreferences.isDownloadWithWifiMaximum());
            currentUser.put("androidPersonalizedSettings", androidPersonalizedSettings);
            // The server gets seconds while the local preference gets milliseconds. At a clock of
            // 1700000000123 ms, the user stores 1700000000 and the preference stores
            // 1700000000123.
            currentUser.put("lastBackup", Long.valueOf(System.currentTimeMillis() / 1000));
            PrefsHelper.setLong("last-backup-user-data-timestamp", System.currentTimeMillis());
            // save runs on the calling thread and throws on failure.
            currentUser.save();
        }
    }

    @Override
    public void restore(boolean flag) throws Exception {
        boolean conflict = false;
        if (ParseUser.getCurrentUser() != null) {
            JSONArray array;
            // The user record is fetched fresh through the getUserInfo cloud function. A null
            // result skips all restoring and never raises a conflict.
            ParseUser parseUser = ParseCloud.callFunction("getUserInfo", null);
            if (parseUser != null) {
                // A user who never backed up has no lists: array stays null and they are skipped.
                byte[] recentBytes = parseUser.getBytes("zipRecent");
                String appCountry = AppPreferences.getAppCountry();
                array = recentBytes == null ? null : new JSONArray(new String(StreamUtils.unzip(new ByteArrayInputStream(recentBytes)), "UTF-8"));
                if (array != null && array.length() > 0) {
                    int length;
                    List<RecentManga> recentMangas = new ArrayList<>();
                    List<Integer> mangaIds = new ArrayList<>();
                    for (length = 0; length < array.length(); length++) {
                        JSONObject recentJson = array.getJSONObject(length);
                        RecentManga recentManga = new RecentManga().fromParseJson(recentJson);
                        mangaIds.add(Integer.valueOf(recentManga.getMangaId()));
                        recentMangas.add(recentManga);
                    }
                    // Example: ten recent ids in the backup, two of which are returned by
                    // filterMangaIds, leave eight entries to save. This marks a conflict because
                    // fewer entries remain than were read.
                    if (!CollectionUtils.isNullOrEmpty(mangaIds)) {
                        recentMangas = filterRecentByServer(recentMangas, mangaIds, appCountry);
                    }
                    // Entries are merged rather than replaced; saveRecentMangas keeps whichever
                    // read is newer.
                    saveRecentMangas(recentMangas);
                    if (recentMangas.size() < mangaIds.size()) {
                        conflict = true;
                    }
                }
                byte[] favoriteBytes = parseUser.getBytes( "zipFavorite");
                array = favoriteBytes == null ? null : new JSONArray(new String(StreamUtils.unzip(new ByteArrayInputStream(favoriteBytes)), "UTF-8"));
                if (array != null && array.length() > 0) {
                    List<Favorite> favoriteList = new ArrayList<>();
                    List<Integer> mangaIds = new ArrayList<>();
                    for (int j = 0; j < array.length(); j++) {
                        JSONObject favoriteJson = array.getJSONObject(j);
                        Favorite favorite = new Favorite().fromParseJson(favoriteJson);
                        mangaIds.add(Integer.valueOf(favorite.getMangaId()));
                        favoriteList.add(favorite);
                    }
                    if (!CollectionUtils.isNullOrEmpty(mangaIds)) {
                        favoriteList = filterFavoritesByServer(favoriteList, mangaIds, appCountry);
                    }
                    // Favorites already present locally are skipped when saving. The conflict test
                    // therefore compares against the filtered list, not against what was actually
                    // written.
                    saveFavorites(favoriteList);
                    if (conflict || favoriteList.size() < mangaIds.size()) {
                        conflict = true;
                    }
                }

                // Each setting is applied only when its key exists, so a backup missing a key
                // leaves that local preference unchanged.
                JSONObject settings = parseUser.getJSONObject("androidPersonalizedSettings");
                if (settings != null) {
                    if (settings.has("viewer-double-back-to-exit")) {
                        AppPreferences.setViewerDoubleBackToExit(settings.getBoolean("viewer-double-back-to-exit"));
                    }
                    if (settings.has("viewer-auto-download-next-chap")) {
                        AppPreferences.setAutoDownloadNextChapter(settings.getBoolean("viewer-auto-download-next-chap"));
                    }
                    if (settings.has("download-with-wifi-only")) {
                        AppPreferences.setDownloadWithWifiOnly(settings.getBoolean("download-with-wifi-only"));
                    }
                    if (settings.has("download-with-wifi-maximum")) {
                        AppPreferences.setDownloadWithWifiMaximum(settings.getBoolean("download-with-wifi-maximum"));
                    }
                }
                PrefsHelper.setLong("last-backup-user-data-timestamp", System.currentTimeMillis());
            }
            // Thrown last, after lists and settings have been applied, so a caller that catches it
            // still has the restored data.
            if (conflict) {
                throw new SyncConflictException();
            }
        }
    }

    /**
     * Reads the device list from the server copy. Returns false when signed out, when the key is
     * absent, or when the list cannot be parsed.
     */
    @Override
    public boolean isLinked(String key) throws Exception {
        if (ParseUser.getCurrentUser() == null ) {
            return false;
        }
        return getDeviceIds((ParseUser) ParseCloud.callFunction("getUserInfo", null)).contains(key);
    }

    @Override
    public void linkDevice(String key) throws Exception {
        ParseUser currentUser = ParseUser.getCurrentUser();
        if (currentUser == null) {
            throw new Exception();
        }
        List<String> deviceIds = getDeviceIds((ParseUser) ParseCloud.callFunction("getUserInfo", null));
        // A key that is already listed returns without saving. The limit is checked against the
        // server list, and the extended list is written through the current user.
        if (!deviceIds.contains(key)) {
            // An account may register at most five devices
            if (deviceIds.size() == 5) {
                throw new DeviceLimitException("Reached maximum number of registered devices");
            }
            deviceIds.add(key);
            currentUser.put("androidDeviceID", DeviceIdCodec.toJsonArray(deviceIds));
            currentUser.save();
        }
    }

    /**
     * Replaces the list with just key, or with an empty list when key is null, which unlinks every
     * other device.
     */
    @Override
    public void unlinkDevicesExcept(String key) throws Exception {
        ParseUser currentUser = ParseUser.getCurrentUser();
        if (currentUser != null) {
            List<String> deviceIds = new ArrayList<>();
            if (key != null) {
                deviceIds.add(key);
            }
            currentUser.put("androidDeviceID", DeviceIdCodec.toJsonArray(deviceIds));
            currentUser.save();
        }
    }

    @Override
    public void registerPush() throws Exception {
        ParseUser currentUser = ParseUser.getCurrentUser();
        if (currentUser != null) {
            // Nothing is sent when no user is signed in or the device UUID is empty. The
            // register-heliship preference records the subscription state.
            String deviceId = StorageUtils.getDeviceUuid(context);
            if (!StringUtils.isNullOrEmpty(deviceId)) {
                ApiManager.getInstance().getApi().updateSubscription(deviceId, currentUser.getObjectId());
                PrefsHelper.setBoolean("register-heliship", true);
            }
        }
    }

    @Override
    public void unregisterPush() throws Exception {
        String deviceId = StorageUtils.getDeviceUuid(context);
        if (!StringUtils.isNullOrEmpty(deviceId)) {
            // Sends an empty user id in place of the object id. Unlike registerPush, this runs
            // without a signed-in user.
            ApiManager.getInstance().getApi().updateSubscription(deviceId, "");
            PrefsHelper.setBoolean("register-heliship", false);
        }
    }

    /**
     * Local cleanup runs only when a user was signed in: the third-party request timestamp goes to
     * 0, and the cached profile name and avatars go to null.
     */
    @Override
    public void logOut() {
        if (ParseUser.getCurrentUser() != null) {
            ParseUser.logOut();
            PrefsHelper.setLong("last-request-3rd-party", 0);
            PrefsHelper.setString("facebook-username", null);
            PrefsHelper.setString("facebook-avatar", null);
            PrefsHelper.setString("twitter-avatar", null);
        }
    }

    /**
     * Returns an empty list when the user is null or the stored array fails to decode, so callers
     * can use contains and add directly.
     */
    private List<String> getDeviceIds(ParseUser parseUser) {
        List<String> deviceIds = new ArrayList<String>();
        if (parseUser != null) {
            JSONArray jsonArray = parseUser.getJSONArray("androidDeviceID");
            try {
                deviceIds = DeviceIdCodec.fromJsonArray(jsonArray);
            } catch (JSONException e) {
                // Fall back to the empty list
            }
        }
        return deviceIds;
    }

    /**
     * Keeps the newer read: a backup entry is written only if no local row has its id or the local
     * readTime is older. Example: a local readTime of 100 against a backup of 90 keeps the local
     * row, while a backup of 120 overwrites it.
     */
    private void saveRecentMangas(List<RecentManga> mangas) {
        List<RecentManga> mangasToAdd = new ArrayList<>();
        for (RecentManga manga : mangas) {
            RecentManga fromDb = repository.queryById(Integer.valueOf(manga.getMangaId()), RecentManga.class);
            if (fromDb == null || fromDb.getReadTime() < manga.getReadTime()) {
                mangasToAdd.add(manga);
            }
        }
        repository.createOrUpdateAll(mangasToAdd);
    }

    /**
     * Adds only favorites that are missing locally; existing rows are left as they are.
     */
    private void saveFavorites(List<Favorite> favorites) {
        List<Favorite> favoritesToAdd = new ArrayList<>();
        for (Favorite favorite : favorites) {
            if (((Favorite) repository.queryById(Integer.valueOf(favorite.getMangaId()), Favorite.class)) == null) {
                favoritesToAdd.add(favorite);
            }
        }
        repository.createOrUpdateAll(favoritesToAdd);
    }

    /**
     * Drops every entry whose id appears in the list that filterMangaIds returns for this country.
     * The given list is edited in place and returned.
     */
    private List<RecentManga> filterRecentByServer(List<RecentManga> recentMangas, List<Integer> mangaIds, String country) throws Exception {
        List<Integer> mangaIdsOnServer = ApiManager.getInstance().getApi().filterMangaIds(mangaIds, country);
        Iterator<RecentManga> iterator = recentMangas.iterator();
        while (iterator.hasNext()) {
            if (mangaIdsOnServer.contains(iterator.next().getMangaId())) {
                iterator.remove();
            }
        }
        return recentMangas;
    }

    /**
     * Applies the same filter as filterRecentByServer, to favorites.
     */
    private List<Favorite> filterFavoritesByServer(List<Favorite> favorites, List<Integer> mangaIds, String country) throws Exception {
        List<Integer> mangaIdsOnServer = ApiManager.getInstance().getApi().filterMangaIds(mangaIds, country);
        Iterator<Favorite> iterator = favorites.iterator();
        while (iterator.hasNext()) {
            if (mangaIdsOnServer.contains(iterator.next().getMangaId())) {
                iterator.remove();
            }
        }
        return favorites;
    }

    @Override
    public boolean isValidEmail(String value) {
        return value.matches("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
    }

    @Override
    public boolean isValidPassword(String value) {
        // Needs a length above 5: abcde fails and abcdef passes.
        return value.length() > 5;
    }
}
