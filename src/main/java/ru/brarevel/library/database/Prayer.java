/*
 * Holds one prayer record as nullable boxed fields, filled through the constructors or the
 * setters, together with a to-one Library reference found through libraryId. After a DAO attaches
 * the entity, __setDaoSession gives it the session and the matching PrayerDao. getLibrary loads
 * the Library lazily through the session and caches it against the key it was loaded for. delete,
 * refresh and update forward to the DAO. Each of these four methods throws DaoException while the
 * entity is detached. Equality and the hash code depend on id alone.
 */
package ru.brarevel.library.database;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.DaoException;

public class Prayer {

    /**
     * The identity used by equals and hashCode.
     */
    private Long id;
    private String title;
    private Boolean isHighlighted;
    private Integer orderNumber;
    private Long audioSize;
    private Long textSize;
    private Long audioDownloadedSize;
    private Integer audioDuration;
    private Double audioPosition;
    private Boolean isDownloaded;
    private Integer downloadType;
    private Boolean isFree;
    private Integer serverAudioVersion;
    private Integer serverTextVersion;
    private Integer localAudioVersion;
    private Integer localTextVersion;
    private Boolean isDynamicContent;
    /**
     * The foreign key that getLibrary checks against library__resolvedKey to decide whether the
     * cached Library is still valid.
     */
    private Long libraryId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient PrayerDao myDao;

    /**
     * A cache filled by getLibrary or setLibrary; it is valid only while library__resolvedKey
     * equals libraryId.
     */
    private Library library;
    private Long library__resolvedKey;


    public Prayer() {
    }

    public Prayer(Long id) {
        this.id = id;
    }

    /**
     * Sets every persistent field; the session, the DAO and the cached Library stay null until the
     * entity is attached or its library is resolved.
     */
    public Prayer(Long id, String title, Boolean isHighlighted, Integer orderNumber, Long audioSize, Long textSize, Long audioDownloadedSize, Integer audioDuration, Double audioPosition, Boolean isDownloaded, Integer downloadType, Boolean isFree, Integer serverAudioVersion, Integer serverTextVersion, Integer localAudioVersion, Integer localTextVersion, Boolean isDynamicContent, Long libraryId) {
        this.id = id;
        this.title = title;
        this.isHighlighted = isHighlighted;
        this.orderNumber = orderNumber;
        this.audioSize = audioSize;
        this.textSize = textSize;
        this.audioDownloadedSize = audioDownloadedSize;
        this.audioDuration = audioDuration;
        this.audioPosition = audioPosition;
        this.isDownloaded = isDownloaded;
        this.downloadType = downloadType;
        this.isFree = isFree;
        this.serverAudioVersion = serverAudioVersion;
        this.serverTextVersion = serverTextVersion;
        this.localAudioVersion = localAudioVersion;
        this.localTextVersion = localTextVersion;
        this.isDynamicContent = isDynamicContent;
        this.libraryId = libraryId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session also clears myDao, after which delete, refresh and update throw
        // DaoException.
        myDao = daoSession != null ? daoSession.getPrayerDao() : null;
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

    public Long getAudioSize() {
        return audioSize;
    }

    public void setAudioSize(Long audioSize) {
        this.audioSize = audioSize;
    }

    public Long getTextSize() {
        return textSize;
    }

    public void setTextSize(Long textSize) {
        this.textSize = textSize;
    }

    public Long getAudioDownloadedSize() {
        return audioDownloadedSize;
    }

    public void setAudioDownloadedSize(Long audioDownloadedSize) {
        this.audioDownloadedSize = audioDownloadedSize;
    }

    public Integer getAudioDuration() {
        return audioDuration;
    }

    public void setAudioDuration(Integer audioDuration) {
        this.audioDuration = audioDuration;
    }

    public Double getAudioPosition() {
        return audioPosition;
    }

    public void setAudioPosition(Double audioPosition) {
        this.audioPosition = audioPosition;
    }

    public Boolean getIsDownloaded() {
        return isDownloaded;
    }

    public void setIsDownloaded(Boolean isDownloaded) {
        this.isDownloaded = isDownloaded;
    }

    public Integer getDownloadType() {
        return downloadType;
    }

    public void setDownloadType(Integer downloadType) {
        this.downloadType = downloadType;
    }

    public Boolean getIsFree() {
        return isFree;
    }

    public void setIsFree(Boolean isFree) {
        this.isFree = isFree;
    }

    public Integer getServerAudioVersion() {
        return serverAudioVersion;
    }

    public void setServerAudioVersion(Integer serverAudioVersion) {
        this.serverAudioVersion = serverAudioVersion;
    }

    public Integer getServerTextVersion() {
        return serverTextVersion;
    }

    public void setServerTextVersion(Integer serverTextVersion) {
        this.serverTextVersion = serverTextVersion;
    }

    public Integer getLocalAudioVersion() {
        return localAudioVersion;
    }

    public void setLocalAudioVersion(Integer localAudioVersion) {
        this.localAudioVersion = localAudioVersion;
    }

    public Integer getLocalTextVersion() {
        return localTextVersion;
    }

    public void setLocalTextVersion(Integer localTextVersion) {
        this.localTextVersion = localTextVersion;
    }

    public Boolean getIsDynamicContent() {
        return isDynamicContent;
    }

    public void setIsDynamicContent(Boolean isDynamicContent) {
        this.isDynamicContent = isDynamicContent;
    }

    public Long getLibraryId() {
        return libraryId;
    }

    /**
     * Does not touch the cache; if the resolved key was 5 and this sets 7, the next getLibrary
     * sees the mismatch and loads library 7.
     */
    public void setLibraryId(Long libraryId) {
        this.libraryId = libraryId;
    }

    /** To-one relationship, resolved on first access. */
    public Library getLibrary() {
        // Reads the key once so the check and the load use the same value.
        Long __key = this.libraryId;
        // Reloads when nothing has been resolved yet or the key has changed; a null libraryId
        // leaves the resolved key null, so every call repeats the lookup.
        if (library__resolvedKey == null || !library__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            LibraryDao targetDao = daoSession.getLibraryDao();
            Library libraryNew = targetDao.load(__key);
            // The load runs outside the lock, and the lock then stores the Library and its key
            // together so the two always match.
            synchronized (this) {
                library = libraryNew;
            	library__resolvedKey = __key;
            }
        }
        return library;
    }

    public void setLibrary(Library library) {
        synchronized (this) {
            this.library = library;
            // Keeps libraryId in step with the given Library and marks it resolved, so getLibrary
            // returns it without a database load.
            libraryId = library == null ? null : library.getId();
            library__resolvedKey = libraryId;
        }
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;

        if (o instanceof Prayer) {
            Prayer that = (Prayer)o;
            // Two instances with the same id are equal whatever their other fields; calling this
            // on an instance whose id is null throws NullPointerException.
            return this.id.equals(that.id);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Uses id alone, matching equals, so equal entities give equal hash codes.
        return this.id.hashCode();
    }
}
