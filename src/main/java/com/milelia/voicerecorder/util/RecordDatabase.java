/*
 * Stores recording metadata in a SQLite table whose file lives in a hidden folder on external
 * storage, and keeps that table in step with the audio files on disk. One shared helper comes from
 * getInstance. Each query or write runs in its own transaction and catches errors inside it,
 * returning null, -1, false or an empty list instead of throwing. Listing records prunes rows
 * whose file is gone and hides old non-favorites, while deleteExpiredRecords removes those rows
 * and their files. Both read the same preference, where 0 means never and 1 to 5 mean 1, 2, 7, 14
 * or 30 days.
 */
package com.milelia.voicerecorder.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import com.milelia.voicerecorder.MainActivity;
import com.milelia.voicerecorder.model.RecordItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RecordDatabase extends SQLiteOpenHelper {
    /**
     * This name is used as a file name inside DATA_DIR_PATH, not in the app's private database
     * folder.
     */
    private static final String DB_NAME = "voiceRecorder";
    private static final String TABLE_NAME = "records";

    private static final String COLUMN_ID = "id";
    private static final String COLUMN_TITLE = "title";
    private static final String COLUMN_PATH = "path";
    private static final String COLUMN_FAVORITE = "isFav";
    private static final String COLUMN_DURATION = "duration";
    private static final String COLUMN_SIZE = "size";
    private static final String COLUMN_CREATED_AT = "createAt";

    private static final int DB_VERSION = 1;

    /**
     * id is an INTEGER PRIMARY KEY, so SQLite assigns it when an insert omits it, normally as the
     * highest id plus one. There is no extension column; cursorToRecord derives the extension from
     * the title.
     */
    private static final String CREATE_TABLE_SQL = "CREATE TABLE "
            + TABLE_NAME + "(" + COLUMN_ID + " INTEGER PRIMARY KEY,"
            + COLUMN_TITLE + " TEXT," + COLUMN_PATH
            + " TEXT," + COLUMN_FAVORITE + " INTEGER," + COLUMN_DURATION
            + " LONG," + COLUMN_SIZE + " LONG," + COLUMN_CREATED_AT + " LONG" +")";

    private static final String LOG_TAG = "DatabaseHelper";

    /**
     * Relative to the external storage root, which puts the database at
     * <root>/VoiceRecorder/.db/voiceRecorder.
     */
    private static final String DATA_DIR_PATH = "VoiceRecorder" +
            File.separator+".db";

    // Database instance.
    private static RecordDatabase _instance = null;

    /**
     * Get a singleton database instance, creating a new instance if it is not present.
     */
    public static synchronized RecordDatabase getInstance(Context context) {
        // Makes sure the folder exists on every call, before any database file is opened inside
        // it.
        File file = new File(Environment.getExternalStorageDirectory()+File.separator+DATA_DIR_PATH);
        if(!file.exists()) {
            file.mkdirs();
        }

        if (_instance == null) {
            AppLog.debug("_instance == null");
            // Keeps the application context, so the singleton holds no reference to the caller's
            // activity or fragment.
            _instance = new RecordDatabase(context.getApplicationContext());
        }

        return _instance;
    }

    public RecordDatabase(Context context) {
        super(context, Environment.getExternalStorageDirectory()+File.separator+DATA_DIR_PATH
                +File.separator+DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onOpen(SQLiteDatabase database) {
        super.onOpen(database);
    }

    // Called when the database is created for the FIRST time.
    // If a database already exists on disk with the same DATABASE_NAME, this method will NOT be called.
    @Override
    public void onCreate(SQLiteDatabase database) {
        try {
            database.execSQL(CREATE_TABLE_SQL);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Any version change drops the table, with all its rows, and recreates it. This only runs
        // once DB_VERSION is raised above 1.
        if (oldVersion != newVersion) {
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            database.execSQL(CREATE_TABLE_SQL);
        }
    }

    /**
     * id is left out so that SQLite assigns it. createSuccessful becomes true once insert returns
     * without throwing; the row id that insert returns is not used.
     */
    public boolean insertRecord(RecordItem record) {
        boolean createSuccessful = false;
        SQLiteDatabase database = this.getWritableDatabase();
        database.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put(COLUMN_TITLE, record.getTitle());
            values.put(COLUMN_FAVORITE, record.isFavorite() ? 1 : 0);
            values.put(COLUMN_PATH, record.getPath());
            values.put(COLUMN_DURATION, record.getDuration());
            values.put(COLUMN_SIZE, record.getSize());
            values.put(COLUMN_CREATED_AT, record.getCreatedAt());

            database.insert(TABLE_NAME, null, values);
            database.setTransactionSuccessful();
            createSuccessful = true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(LOG_TAG , "Error while trying to add record to database");
        } finally {
            database.endTransaction();
        }
        return createSuccessful;
    }

    /**
     * The int id is turned into a string bound to the id=? placeholder.
     */
    public RecordItem getRecordById(int id) {
        RecordItem r = null;
        SQLiteDatabase db = this.getReadableDatabase();
        db.beginTransaction();
        try {
            // With no matching row, null is returned.
            Cursor c = db.query(TABLE_NAME, null, COLUMN_ID + "=?", new String[]{String.valueOf(id)}, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    r = cursorToRecord(c);
                }
                c.close();
                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(LOG_TAG , "Error while trying to get record from database");
        } finally {
            db.endTransaction();
        }
        return r;
    }

    public RecordItem getLatestRecord() {
        RecordItem result = null;

        SQLiteDatabase db = this.getReadableDatabase();
        db.beginTransaction();
        try {
            // LIMIT is carried in the orderBy argument, giving the row with the highest id. An
            // empty table returns null.
            Cursor c = db.query(TABLE_NAME, null, null, null, null, null, COLUMN_ID+" DESC LIMIT 1");
            if (c != null) {
                if (c.moveToFirst()) {
                    result = cursorToRecord(c);
                }
                c.close();
                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(LOG_TAG , "Error while trying to get record from database");
        } finally {
            db.endTransaction();
        }

        return result;
    }

    /**
     * Reads columns by name, so the column order in the table does not matter. The extension is
     * the title from its last dot onward, so "memo.m4a" gives ".m4a". A title with no dot makes
     * lastIndexOf return -1, and substring then throws.
     */
    private RecordItem cursorToRecord(Cursor cursor) {
        RecordItem item = null;
        if (cursor != null) {
            item = new RecordItem();
            String title = cursor.getString(cursor.getColumnIndex(COLUMN_TITLE));
            item.setId(cursor.getInt(cursor.getColumnIndex(COLUMN_ID)));
            item.setTitle(title);
            item.setPath(cursor.getString(cursor.getColumnIndex(COLUMN_PATH)));
            item.setFavorite(cursor.getInt(cursor.getColumnIndex(COLUMN_FAVORITE)) == 1);
            item.setDuration(cursor.getLong(cursor.getColumnIndex(COLUMN_DURATION)));
            item.setSize(cursor.getLong(cursor.getColumnIndex(COLUMN_SIZE)));
            item.setCreatedAt(cursor.getLong(cursor.getColumnIndex(COLUMN_CREATED_AT)));
            item.setExtension(title.substring(title.lastIndexOf(".")));
        }

        return item;
    }

    /**
     * Deletes every non-favorite row at least one period old, together with its audio file, in a
     * single transaction. With the "never" setting, where interval is 0, nothing is deleted.
     */
    public void deleteExpiredRecords(Context context) {
        try {
            SQLiteDatabase database = this.getWritableDatabase();
            database.beginTransaction();
            try {
                Cursor cursor = database.query(TABLE_NAME, null, null, null, null, null, COLUMN_CREATED_AT+" DESC");
                if (cursor.moveToFirst()) {
                    // The one-day default applies only when the preference holds a value outside 0
                    // to 5.
                    long interval = 24 * 60 * 60 * 1000;
                    SharedPreferences prefs = AppUtils.getPreferences(context.getApplicationContext());
                    switch (prefs.getInt("auto_delete_record", 0)) {
                        case 0:
                            interval = 0;//never
                            break;
                        case 1:
                            interval = 1 * 24 * 60 * 60 * 1000;
                            break;
                        case 2:
                            interval = 2 * 24 * 60 * 60 * 1000;
                            break;
                        case 3:
                            interval = 7 * 24 * 60 * 60 * 1000;
                            break;
                        case 4:
                            interval = 14 * 24 * 60 * 60 * 1000;
                            break;
                        case 5:
                            // The earlier cases fit in int arithmetic, since 14 days is
                            // 1,209,600,000 ms. 30 days is 2,592,000,000 ms, which exceeds the int
                            // limit, so 30L makes the product long.
                            interval = 30L * 24 * 60 * 60 * 1000;
                            break;
                    }

                    long current = System.currentTimeMillis();
                    do {
                        RecordItem item = cursorToRecord(cursor);
                        // Age is the current time minus createdAt in ms. With the 2-day setting, a
                        // record created 50 hours ago (180,000,000 ms) meets the 172,800,000 ms
                        // threshold and is removed.
                        if (!item.isFavorite() && interval != 0 && (current - item.getCreatedAt())>=interval) {
                            // The row is deleted first and the file second. A file that is missing
                            // or fails to delete still leaves its row removed.
                            database.delete(TABLE_NAME, COLUMN_ID+"=?",
                                    new String[]{String.valueOf(item.getId())});
                            File file = new File(item.getPath());
                            if (file.exists()) {
                                if (file.delete()) {
                                    AppLog.info("delete "+item.getPath());
                                }
                            }
                        }
                    } while(cursor.moveToNext());

                    // Commits only when the table had rows; with an empty table the transaction
                    // ends with nothing to undo.
                    database.setTransactionSuccessful();
                }
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(LOG_TAG, "Error while trying to auto delete records from database");
            } finally {
                database.endTransaction();
            }
        } catch (Exception e) {
            e.printStackTrace();
            super.close();
            _instance = null;
        }
    }

    /**
     * Returns matching rows, newest id first. selection and params become the WHERE clause and its
     * ? arguments, and null for both means every row.
     */
    public List<RecordItem> getRecords(Context context, String selection,
                                       String[] params) {
        List<RecordItem> records = new ArrayList<>();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            db.beginTransaction();

            try {
                Cursor cursor = db.query(TABLE_NAME,null, selection, params, null, null, COLUMN_ID+" DESC");
                if (cursor.moveToFirst()) {
                    long interval = 24 * 60 * 60 * 1000;

                    // The age filter applies only while MainActivity.sessionActive is true;
                    // otherwise every record whose file exists is returned.
                    if (MainActivity.sessionActive) {
                        SharedPreferences prefs = AppUtils.getPreferences(context);
                        switch (prefs.getInt("auto_delete_record", 0)) {
                            case 0:
                                interval = 0;//never
                                break;
                            case 1:
                                interval = 1 * 24 * 60 * 60 * 1000;
                                break;
                            case 2:
                                interval = 2 * 24 * 60 * 60 * 1000;
                                break;
                            case 3:
                                interval = 7 * 24 * 60 * 60 * 1000;
                                break;
                            case 4:
                                interval = 14 * 24 * 60 * 60 * 1000;
                                break;
                            case 5:
                                interval = 30L * 24 * 60 * 60 * 1000;
                                break;
                        }
                    } else {
                        interval = 0;//never
                    }

                    long current = System.currentTimeMillis();
                    do {
                        RecordItem item = cursorToRecord(cursor);
                        File recordFile = new File(item.getPath());
                        if (recordFile.exists()) {
                            long createAt = item.getCreatedAt();
                            // This is the inverse of the delete test in deleteExpiredRecords, but
                            // a hidden row stays in the table. With the 1-day setting, a
                            // non-favorite that is 30 hours (108,000,000 ms) old is left out of
                            // the list.
                            if (item.isFavorite() || interval==0 || (current - createAt)<interval) {
                                records.add(item);
                            }
                        } else {
                            // The file is gone, so drop its row as well
                            db.delete(TABLE_NAME, COLUMN_ID+" = ?",
                                    new String[]{
                                            String.valueOf(item.getId())
                                    });
                        }
                    } while (cursor.moveToNext());

                    // Commits the row deletions for missing files; an empty result ends the
                    // transaction without a commit.
                    db.setTransactionSuccessful();
                }
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(LOG_TAG, "Error while trying to get all records from database");
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            e.printStackTrace();
            super.close();
            _instance = null;
        }
        return records ;
    }

    public List<RecordItem> getAllRecords(Context context) {
        return getRecords(context, null, null);
    }

    public List<RecordItem> getFavoriteRecords(Context context) {
        // Favorites are stored as 1, so this selects rows with isFav = 1.
        return getRecords(context, COLUMN_FAVORITE+"=?", new String[]{String.valueOf(1)});
    }

    /**
     * Writes only the title, path and favorite flag; duration, size and creation time keep their
     * inserted values. Returns the number of rows changed: 0 when no row has this id, or -1 on an
     * exception.
     */
    public int updateRecord(RecordItem item) {
        int count = -1;

        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put(COLUMN_TITLE, item.getTitle());
            values.put(COLUMN_PATH, item.getPath());
            values.put(COLUMN_FAVORITE, item.isFavorite() ? 1 : 0);
            count = db.update(TABLE_NAME, values, COLUMN_ID+"=?",
                    new String[]{String.valueOf(item.getId())});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "Error while trying to update record from database");
        } finally {
            db.endTransaction();
        }

        return count ;
    }

    /**
     * Removes only the row and leaves the audio file on disk. Returns the number of rows removed,
     * or -1 on an exception.
     */
    public int deleteRecord(RecordItem item) {
        int count = -1;

        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            count = db.delete(TABLE_NAME, COLUMN_ID+"=?",
                    new String[]{String.valueOf(item.getId())});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error while trying to update record from database");
        } finally {
            db.endTransaction();
        }

        return count ;
    }

    private static final boolean DEBUG = false;
}
