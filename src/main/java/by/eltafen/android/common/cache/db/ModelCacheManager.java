/*
 * Stores models as JSON rows in one SQLite file, one table per model creator. Tables are made on
 * first use by table(), not when the database opens. Every read and write is synchronized on the
 * manager, and reads rebuild models only from the json column. putModelList wraps many putModel
 * calls in one transaction, using the helper's single writable database.
 */
package by.eltafen.android.common.cache.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import by.eltafen.android.common.ContextHolder;
import by.eltafen.android.common.cache.model.ICacheModel;
import by.eltafen.android.common.http.json.BaseModel;
import by.eltafen.android.common.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SQLite cache of models. Each model creator has a table (_id, json, the creator's columns),
 * made on first use; a model is stored under its getID() and found through its class's public
 * static MODEL_CREATOR. Sort and selection strings go into the SQL as given.
 */
public class ModelCacheManager {

    /**
     * The name get() asks the application's getSystemService for; if the application does not
     * answer this name, get() returns null.
     */
    public static final String SERVICE = "+++ Model cache manager +++";

    /**
     * Only the JSON is read back, so the creator's extra columns serve selection and ordering,
     * never rebuilding.
     */
    private static final String[] JSON_COLUMN = {"json"};

    /**
     * Database version 1 with empty callbacks: no table is made at open, and table() creates each
     * one.
     */
    private final SQLiteOpenHelper helper;

    /**
     * Table names already created by this instance, so CREATE TABLE runs at most once per name per
     * instance.
     */
    private final Set<String> tables = new HashSet<String>();

    public ModelCacheManager(Context context) {
        helper = new SQLiteOpenHelper(context, "model_cache.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * The application's instance, served by its getSystemService; a null context stands for the
     * application's own.
     */
    public static ModelCacheManager get(Context context) {
        // A null context falls back to the one ContextHolder was given.
        if (context == null) {
            context = ContextHolder.getInstance().getContext();
        }
        return (ModelCacheManager) context.getApplicationContext().getSystemService(SERVICE);
    }

    /**
     * Inserts the model, or replaces the one with the same id.
     */
    @SuppressWarnings("unchecked")
    public synchronized void putModel(BaseModel model) {
        // The model must implement ICacheModel and declare MODEL_CREATOR, or the cast or creatorOf
        // throws.
        BaseModel.ICreator creator = creatorOf(model);
        ContentValues values = new ContentValues();
        values.put("_id", ((ICacheModel) model).getID());
        values.put("json", model.getJSONObject().toString());
        creator.putColumns(model, values);
        // _id is the primary key, so a second put with the same getID() overwrites the row instead
        // of adding one.
        table(creator).insertWithOnConflict(creator.getTableName(), null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized void putModelList(List<? extends BaseModel> models) {
        // Null or empty lists touch no database.
        if (models == null || models.isEmpty()) {
            return;
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        // putModel reuses this same database and lock, so its inserts join this transaction; if
        // one throws, setTransactionSuccessful is skipped and every row is rolled back.
        db.beginTransaction();
        try {
            for (BaseModel model : models) {
                putModel(model);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * All the stored models of the creator, or null when there are none.
     */
    public synchronized List getModelList(BaseModel.ICreator creator) {
        return getModelList(creator, null, null, null, null, null);
    }

    /**
     * A page of models in the given order; limit and offset are numbers, or null for all.
     */
    public synchronized List getModelList(BaseModel.ICreator creator, String orderBy, String limit, String offset) {
        String limitClause = null;
        if (limit != null || offset != null) {
            // Builds SQLite's "offset,count" form: limit "20" with offset "40" gives "40,20" (skip
            // 40, return 20); offset "40" alone gives "40,2147483647"; limit "20" alone gives
            // "20". Text that is not a number throws NumberFormatException.
            limitClause = (offset == null ? "" : Integer.parseInt(offset) + ",") + (limit == null ? Integer.MAX_VALUE : Integer.parseInt(limit));
        }
        return query(creator, null, null, null, null, orderBy, limitClause);
    }

    public synchronized List getModelList(BaseModel.ICreator creator, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
        return query(creator, selection, selectionArgs, groupBy, having, orderBy, null);
    }

    public synchronized ICacheModel getModelById(BaseModel.ICreator creator, Long id) {
        if (id == null) {
            return null;
        }
        List list = query(creator, "_id = ?", new String[]{String.valueOf(id)}, null, null, null, null);
        // query returns null rather than an empty list, so a missing id yields null; otherwise the
        // first row is used.
        return list == null ? null : (ICacheModel) list.get(0);
    }

    public synchronized void remove(BaseModel model) {
        BaseModel.ICreator creator = creatorOf(model);
        table(creator).delete(creator.getTableName(), "_id = ?", new String[]{String.valueOf(((ICacheModel) model).getID())});
    }

    public synchronized void clearData(BaseModel.ICreator... creators) {
        for (BaseModel.ICreator creator : creators) {
            // Deletes rows only; the table and its name in tables stay.
            table(creator).delete(creator.getTableName(), null, null);
        }
    }

    private List query(BaseModel.ICreator creator, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        Cursor cursor = table(creator).query(creator.getTableName(), JSON_COLUMN, selection, selectionArgs, groupBy, having, orderBy, limit);
        try {
            // No rows gives null, not an empty list.
            if (!cursor.moveToFirst()) {
                return null;
            }
            List<Object> list = new ArrayList<Object>();
            do {
                try {
                    // A row whose JSON fails to parse is logged and skipped, so a query with rows
                    // can still return an empty list.
                    list.add(creator.create(new JSONObject(cursor.getString(0))));
                } catch (JSONException e) {
                    Log.xe("ModelCacheManager", "bad cached row", e);
                }
            } while (cursor.moveToNext());
            return list;
        } finally {
            cursor.close();
        }
    }

    private SQLiteDatabase table(BaseModel.ICreator creator) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String name = creator.getTableName();
        if (tables.add(name)) {
            // Each creator column is appended as written, for example "title TEXT", after _id and
            // json.
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(name).append(" (_id INTEGER PRIMARY KEY, json TEXT");
            for (String column : creator.getColumns()) {
                sql.append(", ").append(column);
            }
            db.execSQL(sql.append(")").toString());
        }
        return db;
    }

    private static BaseModel.ICreator creatorOf(BaseModel model) {
        try {
            // getField finds public fields, inherited ones too; get(null) reads it as a static
            // field.
            return (BaseModel.ICreator) model.getClass().getField("MODEL_CREATOR").get(null);
        } catch (Exception e) {
            throw new IllegalArgumentException(model.getClass().getName() + " has no public MODEL_CREATOR", e);
        }
    }

}
