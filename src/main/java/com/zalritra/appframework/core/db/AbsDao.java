/*
 * Gives each DAO subclass insert, delete, update and query methods on one table, using reflection
 * data looked up in the constructor. Each operation wraps its body in a TransactionRunner, which
 * opens the database from the helper, runs the body inside a transaction only when the transaction
 * flag is set, and closes the database afterwards. Writes build ContentValues from the bean's
 * @Column fields. Deletes and updates match rows on the column of the business-key field. Queries
 * turn each cursor row into a new bean.
 */
package com.zalritra.appframework.core.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public abstract class AbsDao<Bean> implements IDao<Bean> {

    /**
     * Table name, bean class and business-key field and column, taken from a map keyed by class
     * name, so every instance of the same subclass gets the same object.
     */
    private final DaoHelper.CacheData mCacheData;
    private final SQLiteOpenHelper helper;
    /**
     * When true, each later operation runs in its own transaction; several calls are not grouped
     * into one.
     */
    private boolean mTransactionOpened;

    public AbsDao(SQLiteOpenHelper helper) {
        this.helper = helper;
        // Needs the subclass to extend AbsDao with the bean class as type argument, e.g. UserDao
        // extends AbsDao<User>, and the bean needs @TableName and a no-argument constructor.
        mCacheData = DaoHelper.getCacheData(this);
    }

    @Override
    public long insert(Bean bean) {
        return new TransactionRunner<Long>() {
            @Override
            protected Long executeReally(SQLiteDatabase db, Object... params) {
                ContentValues values = new ContentValues();
                DaoHelper.fillContentValues(params[0], values);
                // Returns the new row id, or -1 if SQLite reports an error.
                return db.insert(mCacheData.tableName, null, values);
            }
        }.execute(false, bean);
    }

    @Override
    public int delete(final String busynessValue) {
        return new TransactionRunner<Integer>() {
            @Override
            protected Integer executeReally(SQLiteDatabase db, Object... params) {
                // Removes every row whose business-key column equals the given text and returns
                // how many were removed.
                return db.delete(mCacheData.tableName,
                        mCacheData.annoBusynessKey + "=?",
                        new String[] {params[0].toString()});
            }
        }.execute(false, busynessValue);
    }

    @Override
    public int update(final Bean bean) {
        return new TransactionRunner<Integer>() {
            @Override
            protected Integer executeReally(SQLiteDatabase db, Object... params) {
                Bean bean = (Bean) params[0];
                DaoHelper.CacheData cacheData = mCacheData;
                ContentValues values = new ContentValues();
                DaoHelper.fillContentValues(bean, values);
                // The key value is the business-key field's toString, so if that field's column is
                // user_id and it holds 42, the where clause is "user_id =? " with args {"42"}; all
                // @Column values, the key included, are rewritten.
                return db.update(cacheData.tableName,
                        values,
                        cacheData.annoBusynessKey + " =? ",
                        new String[] {DaoHelper.getBusynessValue(bean, cacheData.busynessField)});
            }
        }.execute(false, bean);
    }

    @Override
    public List<Bean> findAll() {
        // All-null arguments select every column of every row.
        return findByCondition(null, null, null, null, null, null, null);
    }

    @Override
    public List<Bean> findByCondition(String[] columns, String selection, String[] selectionArgs,
            String limit) {
        return findByCondition(columns, selection, selectionArgs, null, null, null, limit);
    }

    public List<Bean> findByCondition(String[] columns, String selection, String[] selectionArgs,
                                      String groupBy, String having, String orderBy,
                                      String limit) {
        return new TransactionRunner<List<Bean>>() {
            @Override
            protected List<Bean> executeReally(SQLiteDatabase db, Object... params) {
                DaoHelper.CacheData cacheData = mCacheData;
                // Arguments arrive through the varargs in the order passed to execute, so these
                // casts must keep that order.
                String[] columns = (String[]) params[0];
                String selection = (String) params[1];
                String[] selectionArgs = (String[]) params[2];
                String groupBy = (String) params[3];
                String having = (String) params[4];
                String orderBy = (String) params[5];
                String limit = (String) params[6];

                // A query with no matching rows returns this empty list, not null.
                List<Bean> beans = new ArrayList<Bean>();
                Cursor cursor = db.query(cacheData.tableName, columns, selection,
                        selectionArgs, groupBy, having, orderBy, limit);
                while (cursor.moveToNext()) {
                    Bean bean = create(cacheData);
                    DaoHelper.fillFiled(cursor, bean);
                    beans.add(bean);
                }
                cursor.close();
                return beans;
            }
        }.execute(true, columns, selection, selectionArgs, groupBy, having, orderBy, limit);

    }

    private Bean create(DaoHelper.CacheData cacheData) {
        return DaoHelper.createBeanInstance(this, cacheData.actualArgumentType);
    }

    /**
     * Runs one operation: picks a readable or writable database, optionally wraps the body in a
     * transaction, and closes the database even when the body throws.
     */
    private abstract class TransactionRunner<Result> {

        protected abstract Result executeReally(SQLiteDatabase db, Object... params);
        Result execute(boolean read, Object... params) {
            SQLiteDatabase db = null;
            if (read) {
                db = helper.getReadableDatabase();
            } else {
                db = helper.getWritableDatabase();
            }
            Result r;
            try {
                // The transaction commits only if executeReally returns normally; an exception
                // ends it without setTransactionSuccessful, so it rolls back.
                if (isTransactionOpened()) {
                    db.beginTransaction();
                    try {
                        r = executeReally(db, params);
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                } else {
                    r = executeReally(db, params);
                }
            } finally {
                db.close();
            }
            return r;
        }
    }


    @Override
    public boolean isTransactionOpened() {
        return mTransactionOpened;
    }

    @Override
    public void setOpenTransaction(boolean openTransaction) {
        this.mTransactionOpened = openTransaction;
    }
}
