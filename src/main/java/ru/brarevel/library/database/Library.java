/*
 * Holds one LIBRARY row in memory and, once a LibraryDao attaches a session to it, reaches back to
 * the database through that session. Plain getters and setters carry the fourteen column values.
 * getRubric lazily loads the Rubric whose id is in rubricId and caches it together with the key it
 * was loaded for. refresh and update pass this object to the attached LibraryDao.
 */
package ru.brarevel.library.database;

import de.greenrobot.dao.DaoException;

/**
 * Entity mapped to table "LIBRARY". Equality and hash use only id, so the id must be set before
 * either is used.
 */
public class Library {

    private Long id;
    private String title;
    private String description;
    private String signature;
    private Boolean isHighlighted;
    private Integer orderNumber;
    private Integer coverVersion;
    private Boolean isTextReady;
    private String productId;
    private String priceStr;
    private Boolean isPaid;
    private Boolean isFavorite;
    private Boolean isContinuousPlayback;
    /**
     * Foreign key read by getRubric; changing it with setRubricId makes the next getRubric call
     * load again.
     */
    private Long rubricId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient LibraryDao myDao;

    private Rubric rubric;
    /**
     * Key the cached rubric was loaded for; getRubric compares it with rubricId to tell whether
     * the cache is stale.
     */
    private Long rubric__resolvedKey;

    public Library() {
    }

    public Library(Long id, String title, String description, String signature, Boolean isHighlighted, Integer orderNumber, Integer coverVersion, Boolean isTextReady, String productId, String priceStr, Boolean isPaid, Boolean isFavorite, Boolean isContinuousPlayback, Long rubricId) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.signature = signature;
        this.isHighlighted = isHighlighted;
        this.orderNumber = orderNumber;
        this.coverVersion = coverVersion;
        this.isTextReady = isTextReady;
        this.productId = productId;
        this.priceStr = priceStr;
        this.isPaid = isPaid;
        this.isFavorite = isFavorite;
        this.isContinuousPlayback = isContinuousPlayback;
        this.rubricId = rubricId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session also clears myDao, so refresh and update then throw DaoException.
        myDao = daoSession != null ? daoSession.getLibraryDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public Boolean getIsHighlighted() {
        return isHighlighted;
    }

    public void setIsHighlighted(Boolean isHighlighted) {
        this.isHighlighted = isHighlighted;
    }

    public Integer getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(Integer orderNumber) {
        this.orderNumber = orderNumber;
    }

    public Integer getCoverVersion() {
        return coverVersion;
    }

    public void setCoverVersion(Integer coverVersion) {
        this.coverVersion = coverVersion;
    }

    public Boolean getIsTextReady() {
        return isTextReady;
    }

    public void setIsTextReady(Boolean isTextReady) {
        this.isTextReady = isTextReady;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getPriceStr() {
        return priceStr;
    }

    public void setPriceStr(String priceStr) {
        this.priceStr = priceStr;
    }

    public Boolean getIsPaid() {
        return isPaid;
    }

    public void setIsPaid(Boolean isPaid) {
        this.isPaid = isPaid;
    }

    public Boolean getIsFavorite() {
        return isFavorite;
    }

    public void setIsFavorite(Boolean isFavorite) {
        this.isFavorite = isFavorite;
    }

    public Boolean getIsContinuousPlayback() {
        return isContinuousPlayback;
    }

    public void setIsContinuousPlayback(Boolean isContinuousPlayback) {
        this.isContinuousPlayback = isContinuousPlayback;
    }

    public Long getRubricId() {
        return rubricId;
    }

    public void setRubricId(Long rubricId) {
        this.rubricId = rubricId;
    }

    /** To-one relationship, resolved on first access. */
    public Rubric getRubric() {
        // Worked case: with rubricId 5 the first call loads rubric 5 and records 5, and later
        // calls return the cache. After setRubricId(7) the keys differ and rubric 7 is loaded.
        // When rubricId is null the recorded key stays null, so the lookup runs again on every
        // call.
        Long __key = this.rubricId;
        if (rubric__resolvedKey == null || !rubric__resolvedKey.equals(__key)) {
            // Checked only when a load is needed, so a detached entity can still return a rubric
            // cached earlier or set through setRubric.
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            RubricDao targetDao = daoSession.getRubricDao();
            // The load runs outside the lock; only the pair of cache fields is written together
            // under it.
            Rubric rubricNew = targetDao.load(__key);
            synchronized (this) {
                rubric = rubricNew;
                rubric__resolvedKey = __key;
            }
        }
        return rubric;
    }

    public void setRubric(Rubric rubric) {
        synchronized (this) {
            this.rubric = rubric;
            // Sets rubricId and the cache key from the rubric given, so getRubric returns it
            // without a database read as long as its id is not null; a null rubric, or one without
            // an id, leaves the key null.
            rubricId = rubric == null ? null : rubric.getId();
            rubric__resolvedKey = rubricId;
        }
    }

    /** Convenient call for {@link de.greenrobot.dao.AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        // myDao is set only through __setDaoSession, so an entity built with new and never
        // attached fails here.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    /** Convenient call for {@link de.greenrobot.dao.AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // Writes the current field values back to the row whose key is id.
        myDao.update(this);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;

        if (o instanceof Library) {
            Library that = (Library)o;
            // Another Library with the same id is equal even when its other fields differ.
            return this.id.equals(that.id);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.id.hashCode();
    }
}
