/*
 * Maps Library objects to and from the LIBRARY table for greenDAO's AbstractDao. Each field's
 * position in Properties is also its column position in the CREATE statement and its cursor offset
 * in readEntity, and plus one, its bind index in bindValues; all four must change together.
 * Booleans are stored as the integers 1 and 0, and a null field leaves its column NULL.
 * attachEntity hands the session to each attached entity, which lets Library resolve its rubric
 * and call refresh or update.
 */
package ru.brarevel.library.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "LIBRARY".
 */
public class LibraryDao extends AbstractDao<Library, Long> {

    public static final String TABLENAME = "LIBRARY";

    /**
     * Properties of entity Library.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the column position, the true flag marks the primary key, and the
         * last string is the column name used in queries.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "ID");
        public final static Property Title = new Property(1, String.class, "title", false, "TITLE");
        public final static Property Description = new Property(2, String.class, "description", false, "DESCRIPTION");
        public final static Property Signature = new Property(3, String.class, "signature", false, "SIGNATURE");
        public final static Property IsHighlighted = new Property(4, Boolean.class, "isHighlighted", false, "IS_HIGHLIGHTED");
        public final static Property OrderNumber = new Property(5, Integer.class, "orderNumber", false, "ORDER_NUMBER");
        public final static Property CoverVersion = new Property(6, Integer.class, "coverVersion", false, "COVER_VERSION");
        public final static Property IsTextReady = new Property(7, Boolean.class, "isTextReady", false, "IS_TEXT_READY");
        public final static Property ProductId = new Property(8, String.class, "productId", false, "PRODUCT_ID");
        public final static Property PriceStr = new Property(9, String.class, "priceStr", false, "PRICE_STR");
        public final static Property IsPaid = new Property(10, Boolean.class, "isPaid", false, "IS_PAID");
        public final static Property IsFavorite = new Property(11, Boolean.class, "isFavorite", false, "IS_FAVORITE");
        public final static Property IsContinuousPlayback = new Property(12, Boolean.class, "isContinuousPlayback", false, "IS_CONTINUOUS_PLAYBACK");
        /**
         * Holds a Rubric id, but the table declares no foreign key constraint, so the database
         * does not check that the rubric exists.
         */
        public final static Property RubricId = new Property(13, Long.class, "rubricId", false, "RUBRIC_ID");
    }

    /**
     * Kept for attachEntity, which hands it to each attached Library.
     */
    private DaoSession daoSession;

    public LibraryDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement does nothing when the table already exists; with
        // false it fails instead.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // ID is declared INTEGER PRIMARY KEY, which in SQLite makes it the rowid, so an insert
        // with a null id gets a new key that updateKeyAfterInsert copies back.
        db.execSQL("CREATE TABLE " + constraint + "'LIBRARY' (" + //
                "'ID' INTEGER PRIMARY KEY ," + // 0: id
                "'TITLE' TEXT," + // 1: title
                "'DESCRIPTION' TEXT," + // 2: description
                "'SIGNATURE' TEXT," + // 3: signature
                "'IS_HIGHLIGHTED' INTEGER," + // 4: isHighlighted
                "'ORDER_NUMBER' INTEGER," + // 5: orderNumber
                "'COVER_VERSION' INTEGER," + // 6: coverVersion
                "'IS_TEXT_READY' INTEGER," + // 7: isTextReady
                "'PRODUCT_ID' TEXT," + // 8: productId
                "'PRICE_STR' TEXT," + // 9: priceStr
                "'IS_PAID' INTEGER," + // 10: isPaid
                "'IS_FAVORITE' INTEGER," + // 11: isFavorite
                "'IS_CONTINUOUS_PLAYBACK' INTEGER," + // 12: isContinuousPlayback
                "'RUBRIC_ID' INTEGER);"); // 13: rubricId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'LIBRARY'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Library entity) {
        // The compiled statement may be reused across entities, so old bindings are cleared first;
        // a null field then skips its bind and that parameter is NULL rather than the previous
        // entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Bind indexes are one-based: property 0 (id) binds at 1 and property 13 (rubricId) at
            // 14.
            stmt.bindLong(1, id);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(2, title);
        }
 
        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(3, description);
        }
 
        String signature = entity.getSignature();
        if (signature != null) {
            stmt.bindString(4, signature);
        }
 
        Boolean isHighlighted = entity.getIsHighlighted();
        if (isHighlighted != null) {
            // True is stored as 1 and false as 0; readEntity reads any nonzero value back as true.
            stmt.bindLong(5, isHighlighted ? 1L: 0L);
        }
 
        Integer orderNumber = entity.getOrderNumber();
        if (orderNumber != null) {
            stmt.bindLong(6, orderNumber);
        }
 
        Integer coverVersion = entity.getCoverVersion();
        if (coverVersion != null) {
            stmt.bindLong(7, coverVersion);
        }
 
        Boolean isTextReady = entity.getIsTextReady();
        if (isTextReady != null) {
            stmt.bindLong(8, isTextReady ? 1L: 0L);
        }
 
        String productId = entity.getProductId();
        if (productId != null) {
            stmt.bindString(9, productId);
        }
 
        String priceStr = entity.getPriceStr();
        if (priceStr != null) {
            stmt.bindString(10, priceStr);
        }
 
        Boolean isPaid = entity.getIsPaid();
        if (isPaid != null) {
            stmt.bindLong(11, isPaid ? 1L: 0L);
        }
 
        Boolean isFavorite = entity.getIsFavorite();
        if (isFavorite != null) {
            stmt.bindLong(12, isFavorite ? 1L: 0L);
        }
 
        Boolean isContinuousPlayback = entity.getIsContinuousPlayback();
        if (isContinuousPlayback != null) {
            stmt.bindLong(13, isContinuousPlayback ? 1L: 0L);
        }
 
        Long rubricId = entity.getRubricId();
        if (rubricId != null) {
            stmt.bindLong(14, rubricId);
        }
    }

    @Override
    protected void attachEntity(Library entity) {
        super.attachEntity(entity);
        // Runs after the base class attaches the entity and gives it the session, so relation and
        // update calls on the entity work.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column of this entity's block, so it sits at offset itself.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public Library readEntity(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the row, so column k of LIBRARY is read
        // at offset + k; with offset 0, id is column 0 and rubricId is column 13. Each column is
        // tested with isNull first, so a NULL becomes a null field rather than 0 or false.
        Library entity = new Library( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // title
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // description
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // signature
            cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0, // isHighlighted
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // orderNumber
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // coverVersion
            cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0, // isTextReady
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // productId
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // priceStr
            cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0, // isPaid
            cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0, // isFavorite
            cursor.isNull(offset + 12) ? null : cursor.getShort(offset + 12) != 0, // isContinuousPlayback
            cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13) // rubricId
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Library entity, int offset) {
        // Overwrites every field of an existing object, nulls included, using the same column
        // mapping as the constructor form above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTitle(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDescription(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setSignature(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setIsHighlighted(cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0);
        entity.setOrderNumber(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setCoverVersion(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setIsTextReady(cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0);
        entity.setProductId(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setPriceStr(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setIsPaid(cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0);
        entity.setIsFavorite(cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0);
        entity.setIsContinuousPlayback(cursor.isNull(offset + 12) ? null : cursor.getShort(offset + 12) != 0);
        entity.setRubricId(cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13));
    }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Library entity, long rowId) {
        // Copies the new row id into the entity so it can be updated or used as a key right after
        // the insert.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(Library entity) {
        // A null entity yields a null key, and so does an entity whose id was never set.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}
