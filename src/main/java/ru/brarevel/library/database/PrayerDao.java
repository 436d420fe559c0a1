/*
 * Maps Prayer entities to and from the SQLite table PRAYER through the greenDAO AbstractDao base,
 * and adds "deep" loading that joins each prayer row with its LIBRARY row. Column order is the
 * shared contract: the Properties ordinals, the CREATE TABLE column list, the 1-based bind indices
 * in bindValues and the cursor offsets in readEntity all refer to the same 18 columns in the same
 * order. Deep queries build one cached SELECT via getSelectDeep. The cursor-loading methods then
 * read the prayer columns first and the library columns after them. Those methods need the
 * DaoSession passed to the two-argument constructor.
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
 * DAO for table "PRAYER".
 */
public class PrayerDao extends AbstractDao<Prayer, Long> {

    /**
     * Table name used by the base DAO; the SQL strings below spell it out literally, so a rename
     * must change both.
     */
    public static final String TABLENAME = "PRAYER";

    /**
     * Properties of entity Prayer.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 is the primary key; each ordinal equals the cursor offset of that column and
         * is one less than its bind index.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "ID");
        public final static Property Title = new Property(1, String.class, "title", false, "TITLE");
        public final static Property IsHighlighted = new Property(2, Boolean.class, "isHighlighted", false, "IS_HIGHLIGHTED");
        public final static Property OrderNumber = new Property(3, Integer.class, "orderNumber", false, "ORDER_NUMBER");
        public final static Property AudioSize = new Property(4, Long.class, "audioSize", false, "AUDIO_SIZE");
        public final static Property TextSize = new Property(5, Long.class, "textSize", false, "TEXT_SIZE");
        public final static Property AudioDownloadedSize = new Property(6, Long.class, "audioDownloadedSize", false, "AUDIO_DOWNLOADED_SIZE");
        public final static Property AudioDuration = new Property(7, Integer.class, "audioDuration", false, "AUDIO_DURATION");
        public final static Property AudioPosition = new Property(8, Double.class, "audioPosition", false, "AUDIO_POSITION");
        public final static Property IsDownloaded = new Property(9, Boolean.class, "isDownloaded", false, "IS_DOWNLOADED");
        public final static Property DownloadType = new Property(10, Integer.class, "downloadType", false, "DOWNLOAD_TYPE");
        public final static Property IsFree = new Property(11, Boolean.class, "isFree", false, "IS_FREE");
        public final static Property ServerAudioVersion = new Property(12, Integer.class, "serverAudioVersion", false, "SERVER_AUDIO_VERSION");
        public final static Property ServerTextVersion = new Property(13, Integer.class, "serverTextVersion", false, "SERVER_TEXT_VERSION");
        public final static Property LocalAudioVersion = new Property(14, Integer.class, "localAudioVersion", false, "LOCAL_AUDIO_VERSION");
        public final static Property LocalTextVersion = new Property(15, Integer.class, "localTextVersion", false, "LOCAL_TEXT_VERSION");
        public final static Property IsDynamicContent = new Property(16, Boolean.class, "isDynamicContent", false, "IS_DYNAMIC_CONTENT");
        public final static Property LibraryId = new Property(17, Long.class, "libraryId", false, "LIBRARY_ID");
    }

    /**
     * Set only by the two-argument constructor; getSelectDeep, loadCurrentDeep and attachEntity
     * depend on it, so deep loads need that constructor.
     */
    private DaoSession daoSession;

    /**
     * Lazily built deep SELECT string, cached after the first call to getSelectDeep.
     */
    private String selectDeep;



    public PrayerDao(de.greenrobot.dao.internal.DaoConfig config) {
        super(config);
    }
    
    public PrayerDao(de.greenrobot.dao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so calling it on
        // an existing schema does not fail.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'PRAYER' (" + //
                "'ID' INTEGER PRIMARY KEY ," + // 0: id
                "'TITLE' TEXT," + // 1: title
                "'IS_HIGHLIGHTED' INTEGER," + // 2: isHighlighted
                "'ORDER_NUMBER' INTEGER," + // 3: orderNumber
                "'AUDIO_SIZE' INTEGER," + // 4: audioSize
                "'TEXT_SIZE' INTEGER," + // 5: textSize
                "'AUDIO_DOWNLOADED_SIZE' INTEGER," + // 6: audioDownloadedSize
                "'AUDIO_DURATION' INTEGER," + // 7: audioDuration
                "'AUDIO_POSITION' REAL," + // 8: audioPosition
                "'IS_DOWNLOADED' INTEGER," + // 9: isDownloaded
                "'DOWNLOAD_TYPE' INTEGER," + // 10: downloadType
                "'IS_FREE' INTEGER," + // 11: isFree
                "'SERVER_AUDIO_VERSION' INTEGER," + // 12: serverAudioVersion
                "'SERVER_TEXT_VERSION' INTEGER," + // 13: serverTextVersion
                "'LOCAL_AUDIO_VERSION' INTEGER," + // 14: localAudioVersion
                "'LOCAL_TEXT_VERSION' INTEGER," + // 15: localTextVersion
                "'IS_DYNAMIC_CONTENT' INTEGER," + // 16: isDynamicContent
                "'LIBRARY_ID' INTEGER);"); // 17: libraryId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'PRAYER'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Prayer entity) {
        // Clears earlier bindings first, so a null field leaves its parameter NULL instead of
        // keeping the previous entity's value on a reused statement.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Bind indices are 1-based, so ID at ordinal 0 binds to index 1 and every later column
            // binds at ordinal plus one.
            stmt.bindLong(1, id);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(2, title);
        }
 
        Boolean isHighlighted = entity.getIsHighlighted();
        if (isHighlighted != null) {
            // Booleans are stored as INTEGER 1 or 0; readEntity turns any nonzero value back into
            // true.
            stmt.bindLong(3, isHighlighted ? 1L: 0L);
        }
 
        Integer orderNumber = entity.getOrderNumber();
        if (orderNumber != null) {
            stmt.bindLong(4, orderNumber);
        }
 
        Long audioSize = entity.getAudioSize();
        if (audioSize != null) {
            stmt.bindLong(5, audioSize);
        }
 
        Long textSize = entity.getTextSize();
        if (textSize != null) {
            stmt.bindLong(6, textSize);
        }
 
        Long audioDownloadedSize = entity.getAudioDownloadedSize();
        if (audioDownloadedSize != null) {
            stmt.bindLong(7, audioDownloadedSize);
        }
 
        Integer audioDuration = entity.getAudioDuration();
        if (audioDuration != null) {
            stmt.bindLong(8, audioDuration);
        }
 
        Double audioPosition = entity.getAudioPosition();
        if (audioPosition != null) {
            // The audio position is the only REAL column, so it is the only one bound with
            // bindDouble.
            stmt.bindDouble(9, audioPosition);
        }
 
        Boolean isDownloaded = entity.getIsDownloaded();
        if (isDownloaded != null) {
            stmt.bindLong(10, isDownloaded ? 1L: 0L);
        }
 
        Integer downloadType = entity.getDownloadType();
        if (downloadType != null) {
            stmt.bindLong(11, downloadType);
        }
 
        Boolean isFree = entity.getIsFree();
        if (isFree != null) {
            stmt.bindLong(12, isFree ? 1L: 0L);
        }
 
        Integer serverAudioVersion = entity.getServerAudioVersion();
        if (serverAudioVersion != null) {
            stmt.bindLong(13, serverAudioVersion);
        }
 
        Integer serverTextVersion = entity.getServerTextVersion();
        if (serverTextVersion != null) {
            stmt.bindLong(14, serverTextVersion);
        }
 
        Integer localAudioVersion = entity.getLocalAudioVersion();
        if (localAudioVersion != null) {
            stmt.bindLong(15, localAudioVersion);
        }
 
        Integer localTextVersion = entity.getLocalTextVersion();
        if (localTextVersion != null) {
            stmt.bindLong(16, localTextVersion);
        }
 
        Boolean isDynamicContent = entity.getIsDynamicContent();
        if (isDynamicContent != null) {
            stmt.bindLong(17, isDynamicContent ? 1L: 0L);
        }
 
        Long libraryId = entity.getLibraryId();
        if (libraryId != null) {
            // Index 18 is the last parameter and matches LIBRARY_ID at ordinal 17; the deep SELECT
            // joins LIBRARY on this column.
            stmt.bindLong(18, libraryId);
        }
    }

    @Override
    protected void attachEntity(Prayer entity) {
        super.attachEntity(entity);
        // Hands the session to the entity after the base class has attached it.
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column of the row, at offset + 0; a NULL ID yields null rather than
        // 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Prayer readEntity(Cursor cursor, int offset) {
        // Each column is checked with isNull before reading, because the getters on Android's
        // Cursor return 0 or false for NULL; a NULL stays null in the Prayer.
        Prayer entity = new Prayer( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // title
            cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0, // isHighlighted
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // orderNumber
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // audioSize
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5), // textSize
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6), // audioDownloadedSize
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // audioDuration
            cursor.isNull(offset + 8) ? null : cursor.getDouble(offset + 8), // audioPosition
            cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0, // isDownloaded
            cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10), // downloadType
            cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0, // isFree
            cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12), // serverAudioVersion
            cursor.isNull(offset + 13) ? null : cursor.getInt(offset + 13), // serverTextVersion
            cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14), // localAudioVersion
            cursor.isNull(offset + 15) ? null : cursor.getInt(offset + 15), // localTextVersion
            cursor.isNull(offset + 16) ? null : cursor.getShort(offset + 16) != 0, // isDynamicContent
            cursor.isNull(offset + 17) ? null : cursor.getLong(offset + 17) // libraryId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Prayer entity, int offset) {
        // Fills an existing entity in place with the same offsets and NULL handling as the
        // constructor-based readEntity above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTitle(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setIsHighlighted(cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0);
        entity.setOrderNumber(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setAudioSize(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setTextSize(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
        entity.setAudioDownloadedSize(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
        entity.setAudioDuration(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setAudioPosition(cursor.isNull(offset + 8) ? null : cursor.getDouble(offset + 8));
        entity.setIsDownloaded(cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0);
        entity.setDownloadType(cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10));
        entity.setIsFree(cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0);
        entity.setServerAudioVersion(cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12));
        entity.setServerTextVersion(cursor.isNull(offset + 13) ? null : cursor.getInt(offset + 13));
        entity.setLocalAudioVersion(cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14));
        entity.setLocalTextVersion(cursor.isNull(offset + 15) ? null : cursor.getInt(offset + 15));
        entity.setIsDynamicContent(cursor.isNull(offset + 16) ? null : cursor.getShort(offset + 16) != 0);
        entity.setLibraryId(cursor.isNull(offset + 17) ? null : cursor.getLong(offset + 17));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Prayer entity, long rowId) {
        // The rowid SQLite returns for the insert is the ID value, because ID is the rowid alias;
        // writing it back lets the caller see the assigned key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Prayer entity) {
        // A null entity gives a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Tells the base DAO that loaded entities may be refreshed in place, as readEntity(Cursor,
        // Prayer, int) does.
        return true;
    }
    
	protected String getSelectDeep() {
		if (selectDeep == null) {
			StringBuilder builder = new StringBuilder();
			builder.append("SELECT ");
			// Prayer columns get the alias T and come first, so they occupy cursor offsets 0 to 17
			// in a deep row.
			SqlUtils.appendColumns(builder, "T", getAllColumns());
			builder.append(',');
			// Library columns follow with alias T0; loadCurrentDeep finds them starting at the
			// prayer column count.
			SqlUtils.appendColumns(builder, "T0", daoSession.getLibraryDao().getAllColumns());
			builder.append(" FROM PRAYER T");
			// A LEFT JOIN keeps prayers whose LIBRARY_ID is null or matches no library; their T0
			// columns are then NULL.
			builder.append(" LEFT JOIN LIBRARY T0 ON T.'LIBRARY_ID'=T0.'ID'");
			// The trailing space lets callers append a WHERE clause directly, as loadDeep and
			// queryDeep do.
			builder.append(' ');
			selectDeep = builder.toString();
		}
		return selectDeep;
	}
    
    protected Prayer loadCurrentDeep(Cursor cursor, boolean lock) {
        // Reads the prayer from offset 0, going through the identity scope when lock is true.
        Prayer entity = loadCurrent(cursor, 0, lock);
        // Library columns start right after the 18 prayer columns, so with this schema the offset
        // is 18.
        int offset = getAllColumns().length;

        // The other DAO reads the library from that offset and the result is stored on the prayer,
        // even when the joined columns are NULL.
        Library library = loadCurrentOther(daoSession.getLibraryDao(), cursor, offset);
        entity.setLibrary(library);

        return entity;    
    }

    public Prayer loadDeep(Long key) {
        // Deep loading by key assumes a single-column primary key; the base class checks this
        // before any SQL is built.
        assertSinglePk();
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        // Adds T.'ID'=? so that the key is passed as a bound argument rather than pasted into the
        // SQL.
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            boolean available = cursor.moveToFirst();
            // No matching row returns null; more than one row is an error, because the ID is meant
            // to be unique.
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            // Passes lock true because this single load does not hold the identity scope lock
            // itself.
            return loadCurrentDeep(cursor, true);
        } finally {
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new Prayer objects. */
    public List<Prayer> loadAllDeepFromCursor(Cursor cursor) {
        int count = cursor.getCount();
        List<Prayer> list = new ArrayList<Prayer>(count);
        
        if (cursor.moveToFirst()) {
            // The identity scope is locked once for the whole batch, and room is reserved for
            // count entries, instead of locking per row.
            if (identityScope != null) {
                identityScope.lock();
                identityScope.reserveRoom(count);
            }
            
            try {
                do {
                    // Passes lock false because the scope is already locked above, or absent.
                    list.add(loadCurrentDeep(cursor, false));
                } while (cursor.moveToNext());
            } finally {
                if (identityScope != null) {
                    // Unlocks in finally so that a failure while reading a row does not leave the
                    // scope locked.
                    identityScope.unlock();
                }
            }
        }
        // An empty cursor gives an empty list and never touches the identity scope.
        return list;
    }
    
    protected List<Prayer> loadDeepAllAndCloseCursor(Cursor cursor) {
        // Closes the cursor even if reading throws; the caller must not use it afterwards.
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<Prayer> queryDeep(String where, String... selectionArg) {
        // The where text is appended right after the join, so it must start with WHERE or another
        // clause. It must refer to prayer columns as T and library columns as T0; the selection
        // arguments fill its ? placeholders.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}
