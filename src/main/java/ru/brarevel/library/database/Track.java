package ru.brarevel.library.database;

import de.greenrobot.dao.DaoException;

/**
 * Entity mapped to table "TRACK".
 */
public class Track {

    private Long id;
    private Long prayerId;
    private Double audioPosition;
    private Integer orderNumber;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    private Prayer prayer;
    private Long prayer__resolvedKey;

    public Track() {
    }

    public Track(Long id, Long prayerId, Double audioPosition, Integer orderNumber) {
        this.id = id;
        this.prayerId = prayerId;
        this.audioPosition = audioPosition;
        this.orderNumber = orderNumber;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getPrayerId() {
        return prayerId;
    }

    public void setPrayerId(Long prayerId) {
        this.prayerId = prayerId;
    }

    public Double getAudioPosition() {
        return audioPosition;
    }

    public void setAudioPosition(Double audioPosition) {
        this.audioPosition = audioPosition;
    }

    public Integer getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(Integer orderNumber) {
        this.orderNumber = orderNumber;
    }

    /** To-one relationship, resolved on first access. */
    public Prayer getPrayer() {
        Long __key = this.prayerId;
        if (prayer__resolvedKey == null || !prayer__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            PrayerDao targetDao = daoSession.getPrayerDao();
            Prayer prayerNew = targetDao.load(__key);
            synchronized (this) {
                prayer = prayerNew;
                prayer__resolvedKey = __key;
            }
        }
        return prayer;
    }

    public void setPrayer(Prayer prayer) {
        synchronized (this) {
            this.prayer = prayer;
            prayerId = prayer == null ? null : prayer.getId();
            prayer__resolvedKey = prayerId;
        }
    }
}
