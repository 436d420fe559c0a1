/*
 * Maps Pay entities to a one-column PAY table whose LIBRARY_ID column is both the primary key and
 * the link to a Library row, building on greenDAO's AbstractDao. The bind and read helpers move
 * that single column between a SQLiteStatement or Cursor and the entity. Deep loading builds one
 * SELECT that left-joins LIBRARY, so each result row carries the Pay columns followed by the
 * Library columns. loadCurrentDeep splits such a row by column offset into a Pay and its Library.
 * Every deep method dereferences daoSession, so the DAO must be built with the two-argument
 * constructor.
 */
package ru.brarevel.library.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.SqlUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * DAO for table "PAY".
*/
public class PayDao extends AbstractDao<Pay, Long> {

    public static final String TABLENAME = "PAY";

    /**
     * Properties of entity Pay.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal 0 and the primary-key flag set to true make the library id the entity's own key
         * as well as its reference to a Library.
         */
        public final static Property LibraryId = new Property(0, Long.class, "libraryId", true, "LIBRARY_ID");
    };

    /**
     * Set only by the two-argument constructor and left null by the other one; getSelectDeep,
     * loadCurrentDeep and attachEntity all rely on it.
     */
    private DaoSession daoSession;

    /**
     * Built on first use and then reused for every deep query.
     */
    private String selectDeep;

    protected String getSelectDeep() {
        if (selectDeep == null) {
            // Produces "SELECT <T columns>,<T0 columns> FROM PAY T LEFT JOIN LIBRARY T0 ON ...";
            // the left join keeps Pay rows with no matching library, and their Library columns
            // come back null.
            StringBuilder builder = new StringBuilder("SELECT ");
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getLibraryDao().getAllColumns());
            builder.append(" FROM PAY T");
            builder.append(" LEFT JOIN LIBRARY T0 ON T.'LIBRARY_ID'=T0.'ID'");
            // The trailing space lets loadDeep and queryDeep append their clause directly.
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    public PayDao(de.greenrobot.dao.internal.DaoConfig config) {
        super(config);
    }
    
    public PayDao(de.greenrobot.dao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'PAY' (" + //
                "'LIBRARY_ID' INTEGER PRIMARY KEY );"); // 0: libraryId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'PAY'";
        db.execSQL(sql);
    }

    @Override
    protected void attachEntity(Pay entity) {
        super.attachEntity(entity);
        // Hands the session to the entity so it can resolve its relations later.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Pay entity) {
        // Clearing first means a null libraryId leaves parameter 1 as NULL instead of a value left
        // over from an earlier entity on a reused statement.
        stmt.clearBindings();
 
        Long libraryId = entity.getLibraryId();
        if (libraryId != null) {
            stmt.bindLong(1, libraryId);
        }
    }

    /** @inheritdoc */
    @Override
    public Long getKey(Pay entity) {
        if(entity != null) {
            return entity.getLibraryId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
    
    @Override
    protected Long updateKeyAfterInsert(Pay entity, long rowId) {
        // LIBRARY_ID is an INTEGER PRIMARY KEY and so aliases SQLite's rowid, which is why the new
        // rowId is copied back as the key.
        entity.setLibraryId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset lets the same reader work on joined rows, where this table's column may not
        // start at index 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }
    
    /** @inheritdoc */
    @Override
    public Pay readEntity(Cursor cursor, int offset) {
        Pay entity = new Pay( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0) // libraryId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Pay entity, int offset) {
        entity.setLibraryId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
     }
    
    protected Pay loadCurrentDeep(Cursor cursor, boolean lock) {
        Pay entity = loadCurrent(cursor, 0, lock);
        // Library columns begin right after Pay's; with Pay's single column, the Library columns
        // start at index 1.
        int offset = getAllColumns().length;

        Library library = loadCurrentOther(daoSession.getLibraryDao(), cursor, offset);
        entity.setLibrary(library);

        return entity;    
    }

    public Pay loadDeep(Long key) {
        assertSinglePk();
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        // The key is bound as a string argument to the placeholder that appendColumnsEqValue wrote
        // into the WHERE clause.
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            // No row gives null, and more than one row throws, so only a unique match is returned.
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            return loadCurrentDeep(cursor, true);
        } finally {
            cursor.close();
        }
    }
    

    /** Reads all available rows from the given cursor and returns a list of new Pay objects. */
    public List<Pay> loadAllDeepFromCursor(Cursor cursor) {
        int count = cursor.getCount();
        List<Pay> list = new ArrayList<Pay>(count);
        
        if (cursor.moveToFirst()) {
            // Locks the identity scope once for the whole batch and reserves room for count
            // entries; the finally block unlocks it even if reading a row throws.
            if (identityScope != null) {
                identityScope.lock();
                identityScope.reserveRoom(count);
            }
            
            try {
                do {
                    list.add(loadCurrentDeep(cursor, false));
                } while (cursor.moveToNext());
            } finally {
                if (identityScope != null) {
                    identityScope.unlock();
                }
            }
        }
        return list;
    }
    
    protected List<Pay> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<Pay> queryDeep(String where, String... selectionArg) {
        // where is appended after the trailing space of the deep SELECT, so it must begin with a
        // keyword such as WHERE; selectionArg fills its ? placeholders in order.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}
