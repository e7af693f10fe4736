/*
 * Persists application and group lock rules to SQLite and rebuilds rule objects from the rows.
 * Saves are queued onto one background thread, wrapped in a transaction and followed, on success,
 * by a changed event, while reads and deletes run at once on the caller's thread, so a read issued
 * right after a save may not see it yet. Set fields are stored as comma-joined text and geofences
 * as a JSON array of JSON strings, and the read methods split and parse them back. A single lazily
 * created instance holds the helper every method uses and the executor the saves use.
 */
package com.brarilia.applockplus.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.brarilia.applockplus.ApplockApp;
import com.brarilia.applockplus.data.CurfewSchedule;
import com.brarilia.applockplus.data.GeoFence;
import com.brarilia.applockplus.data.GroupLockRule;
import com.brarilia.applockplus.data.PackageLockRule;
import com.brarilia.applockplus.state.ApplicationsChangedEvent;
import com.brarilia.applockplus.state.GroupsChangedEvent;
import com.brarilia.applockplus.utils.AppInfoUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;

import de.greenrobot.event.EventBus;

public class LockDao {

    private static final String TAG = LockDao.class.getSimpleName();
    private static LockDao instance;

    private final DatabaseHelper helper;
    /**
     * One thread, so queued saves run one at a time in the order they were submitted.
     */
    private ExecutorService executor;

    private LockDao(Context context) {
        this.helper = new DatabaseHelper(context);
        this.executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Builds the instance from the application object on the first call and returns that same
     * instance after that.
     */
    public static LockDao getInstance() {
        if (instance == null) {
            instance = new LockDao(ApplockApp.getInstance());
        }
        return instance;
    }

    /**
     * All rows are written in one transaction, so on a SQLiteException none of them are kept; one
     * ApplicationsChangedEvent is posted for the whole batch.
     */
    public void saveApplications(final Collection<PackageLockRule> applications) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = helper.getWritableDatabase();
                try {
                    db.beginTransaction();
                    for (PackageLockRule lockData : applications) {
                        insertApplication(db, lockData);
                    }
                    db.setTransactionSuccessful();
                    // The event is posted from the executor thread after the transaction is marked
                    // successful; the commit itself happens in endTransaction below.
                    EventBus.getDefault().post(new ApplicationsChangedEvent());
                } catch (SQLiteException e) {
                } finally {
                    // Runs even after an exception; without setTransactionSuccessful having been
                    // reached, the transaction is rolled back.
                    db.endTransaction();
                }
            }
        });
    }

    public void saveApplication(final PackageLockRule application) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = helper.getWritableDatabase();
                try {
                    db.beginTransaction();
                    insertApplication(db, application);
                    db.setTransactionSuccessful();
                    EventBus.getDefault().post(new ApplicationsChangedEvent());
                } catch (SQLiteException e) {
                } finally {
                    db.endTransaction();
                }
            }
        });
    }

    /**
     * Writes every column, and CONFLICT_REPLACE replaces any existing row with the same package,
     * so saving acts as insert-or-overwrite.
     */
    private void insertApplication(SQLiteDatabase db, PackageLockRule application) {
        ContentValues cv = new ContentValues();

        cv.put("package", application.getPackageId());
        // Null or empty sets become NULL via convertToString, which readApplication turns back
        // into null.
        cv.put("exclude", convertToString(application.getExcludedClasses()));
        cv.put("include", convertToString(application.getIncludedClasses()));
        cv.put("path", convertToString(application.getClassPaths()));
        cv.put("lastLockType", application.getSavedMode());
        cv.put("lockType", application.getMode());
        cv.put("groupName", application.getProfileName());
        cv.put("scheduledLock", application.getScheduleJson());

        // An absent or empty fence list is stored as NULL; otherwise each fence JSON string
        // becomes one string element, so two fences give a two-element JSON array that
        // readApplication parses element by element.
        ArrayList<String> geoFenceJsons = application.getGeoFenceJsons();
        if (geoFenceJsons == null || geoFenceJsons.size() <= 0) {
            cv.put("geoLock", (String) null);
        } else {
            cv.put("geoLock", (new JSONArray(geoFenceJsons)).toString());
        }


        db.insertWithOnConflict("applications", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }


    /**
     * Reads every application row synchronously and keys the rules by package id; rows for which
     * readApplication returns null are skipped, and the cursor is closed here.
     */
    public HashMap<String, PackageLockRule> getApplications() {

        HashMap<String, PackageLockRule> map = new HashMap<String, PackageLockRule>();

        Cursor cursor = queryApplications();
        PackageLockRule application;

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    application = readApplication(cursor);
                    if (application != null) map.put(application.getPackageId(), application);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return map;
    }

    /**
     * Returns an open cursor over all application rows; the caller must close it.
     */
    public Cursor queryApplications() {
        SQLiteDatabase database = helper.getWritableDatabase();
        return database.rawQuery(DatabaseHelper.SELECT_ALL_APPLICATIONS, null);
    }

    /**
     * Runs synchronously and removes only application rows whose groupName matches; the groups
     * table is untouched.
     */
    public void deleteApplicationsByGroup(String groupName) {
        SQLiteDatabase database = helper.getWritableDatabase();
        database.execSQL(DatabaseHelper.DELETE_APPLICATIONS_BY_GROUP, new String[]{groupName});
    }

    public void deleteApplications(String packages[]) {
        SQLiteDatabase database = helper.getWritableDatabase();
        // For three packages this runs delete from applications where package IN (?,?,?) with the
        // array bound to the placeholders; an empty array makes createPlaceholders throw.
        database.execSQL(DatabaseHelper.DELETE_APPLICATIONS_BY_PACKAGES_PREFIX + createPlaceholders(packages.length) + ")", packages);
    }

    /**
     * Empties the applications table at once on the caller's thread; a save still queued on the
     * executor may write rows afterwards.
     */
    public void deleteAllApplications() {
        SQLiteDatabase database = helper.getWritableDatabase();
        database.delete("applications", null, null);
    }

    public void deleteAllGroups() {
        SQLiteDatabase database = helper.getWritableDatabase();
        database.delete("groups", null, null);
    }

    // builds "?,?,...,?" with count placeholders for an IN clause
    String createPlaceholders(int count) {
        if (count < 1) throw new RuntimeException("No placeholders");
        // Capacity is exact: a count of 3 gives 3*2-1 = 5 characters, ?,?,?.
        StringBuilder stringBuilder = new StringBuilder(count * 2 - 1).append("?");
        for (int i = 1; i < count; i++) stringBuilder.append(",?");
        return stringBuilder.toString();
    }

    /**
     * Rebuilds one rule from the cursor's current row, which the caller positions; returns null
     * only if a SQLiteException occurs while reading.
     */
    public PackageLockRule readApplication(Cursor cursor) {
        PackageLockRule application = null;

        try {
            String packageName = cursor.getString(cursor.getColumnIndexOrThrow("package"));
            String oldExclude = cursor.getString(cursor.getColumnIndexOrThrow("exclude"));
            String oldInclude = cursor.getString(cursor.getColumnIndexOrThrow("include"));
            String oldPath = cursor.getString(cursor.getColumnIndexOrThrow("path"));
            int lastLock = cursor.getInt(cursor.getColumnIndexOrThrow("lastLockType"));
            int lockType = cursor.getInt(cursor.getColumnIndexOrThrow("lockType"));
            String groupName = cursor.getString(cursor.getColumnIndexOrThrow("groupName"));
            String scheduledLock = cursor.getString(cursor.getColumnIndexOrThrow("scheduledLock"));
            String geoLockJsonArray = cursor.getString(cursor.getColumnIndexOrThrow("geoLock"));

            CurfewSchedule curfewSchedule = null;
            if (!TextUtils.isEmpty(scheduledLock)) {
                curfewSchedule = (new Gson()).fromJson(scheduledLock, CurfewSchedule.class);
            }
            ArrayList<GeoFence> arrayList = null;
            if (!TextUtils.isEmpty(geoLockJsonArray)) {
                arrayList = new ArrayList<>();
                // A JSONException ends the loop and keeps the fences already parsed; if the column
                // is not a JSON array at all, the list stays empty rather than null.
                try {
                    JSONArray jsonArray = new JSONArray(geoLockJsonArray);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Each element is itself a JSON string, so toString yields the fence JSON
                        // that Gson maps to a GeoFence.
                        GeoFence geoFence = (new Gson()).fromJson(jsonArray.get(i).toString(), GeoFence.class);
                        arrayList.add(geoFence);
                    }
                } catch (JSONException e) {
                }
            }

            // Set columns are split on commas, so an entry must not contain a comma to round-trip
            // as one entry; NULL or empty columns become null sets, not empty ones.
            application = new PackageLockRule(packageName,
                    TextUtils.isEmpty(oldExclude) ? null : new HashSet<String>(Arrays.asList(oldExclude.split(","))),
                    TextUtils.isEmpty(oldInclude) ? null : new HashSet<String>(Arrays.asList(oldInclude.split(","))),
                    TextUtils.isEmpty(oldPath) ? null : new HashSet<String>(Arrays.asList(oldPath.split(","))),
                    lockType,
                    lastLock,
                    groupName,
                    arrayList,
                    curfewSchedule);
            // The label is not stored: lists sort and show rules by it, so it is read anew.
            application.setPackageName(AppInfoUtils.getAppLabel(ApplockApp.getInstance(), packageName));

        } catch (SQLiteException e) {
        }

        return application;
    }

    /**
     * Joins the set with commas in its iteration order; null or empty input returns null, so the
     * column is stored as NULL.
     */
    private String convertToString(HashSet<String> set) {
        String result = null;
        if (set != null && set.size() > 0) {
            result = TextUtils.join(",", set);
        }
        return result;
    }

    /**
     * Returns the number of rows removed, at most one since package is the primary key.
     */
    public int deleteApplication(String packageName) {
        SQLiteDatabase database = helper.getWritableDatabase();
        String where = "package=?";
        String[] args = new String[]{packageName};
        return database.delete("applications", where, args);
    }

    /**
     * Matches on the groups table's name column. Returns the
     * number of rows removed.
     */
    public int deleteGroup(String groupName) {
        SQLiteDatabase database = helper.getWritableDatabase();
        String where = "name=?";
        String[] args = new String[]{groupName};
        return database.delete("groups", where, args);
    }

    /**
     * Mirrors readApplication for the groups table: colorIndex goes to the constructor slot that
     * insertGroup fills from getGroupId, and packages_list is split into a list in stored order.
     */
    public GroupLockRule readGroup(Cursor cursor) {
        GroupLockRule profile = null;
        try {
            String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            int colorIndex = cursor.getInt(cursor.getColumnIndexOrThrow("colorIndex"));
            String packageList = cursor.getString(cursor.getColumnIndexOrThrow("packages_list"));
            int lockType = cursor.getInt(cursor.getColumnIndexOrThrow("lockType"));
            int lastLockType = cursor.getInt(cursor.getColumnIndexOrThrow("lastLockType"));
            String scheduledLock = cursor.getString(cursor.getColumnIndexOrThrow("scheduledLock"));
            String geoLockJsonArray = cursor.getString(cursor.getColumnIndexOrThrow("geoLock"));

            CurfewSchedule curfewSchedule = null;
            if (!TextUtils.isEmpty(scheduledLock)) {
                curfewSchedule = (new Gson()).fromJson(scheduledLock, CurfewSchedule.class);
            }
            ArrayList<GeoFence> arrayList = null;
            if (!TextUtils.isEmpty(geoLockJsonArray)) {
                arrayList = new ArrayList<>();
                try {
                    JSONArray jsonArray = new JSONArray(geoLockJsonArray);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        GeoFence geoFence = (new Gson()).fromJson(jsonArray.get(i).toString(), GeoFence.class);
                        arrayList.add(geoFence);
                    }
                } catch (JSONException e) {
                }
            }

            profile = new GroupLockRule(name, colorIndex,
                    TextUtils.isEmpty(packageList) ? null : new ArrayList<String>(Arrays.asList(packageList.split(","))),
                    lockType,
                    lastLockType,
                    arrayList,
                    curfewSchedule);

        } catch (SQLiteException e) {
        }

        return profile;
    }

    /**
     * Keys groups by label, which insertGroup stores as the primary-key name column, so labels are
     * as unique in the map as in the table.
     */
    public HashMap<String, GroupLockRule> getGroups() {
        HashMap<String, GroupLockRule> map = new HashMap<String, GroupLockRule>();

        Cursor cursor = queryGroups();
        GroupLockRule profile;

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    profile = readGroup(cursor);
                    if (profile != null) map.put(profile.getLabel(), profile);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return map;
    }

    /**
     * Returns an open cursor over all group rows; the caller must close it.
     */
    public Cursor queryGroups() {
        SQLiteDatabase database = helper.getWritableDatabase();
        return database.rawQuery(DatabaseHelper.SELECT_ALL_GROUPS, null);
    }


    /**
     * Same queued, transactional flow as saveApplication, posting GroupsChangedEvent instead.
     */
    public void saveGroup(final GroupLockRule group) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = helper.getWritableDatabase();
                try {
                    db.beginTransaction();
                    insertGroup(db, group);
                    db.setTransactionSuccessful();
                    EventBus.getDefault().post(new GroupsChangedEvent());
                } catch (SQLiteException e) {
                } finally {
                    db.endTransaction();
                }
            }
        });
    }

    /**
     * Writes all groups in one transaction and posts a single GroupsChangedEvent for the batch.
     */
    public void saveGroups(final Collection<GroupLockRule> groups) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = helper.getWritableDatabase();
                try {
                    db.beginTransaction();
                    for (GroupLockRule group : groups) {
                        insertGroup(db, group);
                    }
                    db.setTransactionSuccessful();
                    EventBus.getDefault().post(new GroupsChangedEvent());
                } catch (SQLiteException e) {
                } finally {
                    db.endTransaction();
                }
            }
        });
    }

    /**
     * Upserts by name through CONFLICT_REPLACE, so saving a group whose label already exists
     * overwrites that row.
     */
    private void insertGroup(SQLiteDatabase db, GroupLockRule group) {

        ContentValues cv = new ContentValues();
        cv.put("name", group.getLabel());
        cv.put("colorIndex", group.getGroupId());

        // Copying into a HashSet drops duplicate packages and their order. getMembers() must not
        // be null, or the copy throws.
        HashSet<String> packagesSet = new HashSet<String>(group.getMembers());
        // An empty member set is stored as NULL, which readGroup turns back into a null list.
        cv.put("packages_list", packagesSet.size() > 0 ? TextUtils.join(",", packagesSet) : null);
        cv.put("lockType", group.getMode());
        cv.put("lastLockType", group.getSavedMode());
        cv.put("scheduledLock", group.getScheduleJson());

        // Uses the same geofence encoding as insertApplication.
        ArrayList<String> geoFenceJsons = group.getGeoFenceJsons();
        if (geoFenceJsons == null || geoFenceJsons.size() <= 0) {
            cv.put("geoLock", (String) null);
        } else {
            cv.put("geoLock", (new JSONArray(geoFenceJsons)).toString());
        }

        db.insertWithOnConflict("groups", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Clears both tables synchronously, applications first, as two separate deletes.
     */
    public void deleteAll() {
        SQLiteDatabase database = helper.getWritableDatabase();
        database.delete("applications", null, null);
        database.delete("groups", null, null);
    }
}
