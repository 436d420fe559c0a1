package ru.brarevel.library.database;

import de.greenrobot.dao.DaoException;

/**
 * Entity mapped to table "PAY": marks a purchased library. The key is the library id.
 */
public class Pay {

    private Long libraryId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    private Library library;
    private Long library__resolvedKey;

    public Pay() {
    }

    public Pay(Long libraryId) {
        this.libraryId = libraryId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }

    public Long getLibraryId() {
        return libraryId;
    }

    public void setLibraryId(Long libraryId) {
        this.libraryId = libraryId;
    }

    /** To-one relationship, resolved on first access. */
    public Library getLibrary() {
        Long __key = this.libraryId;
        if (library__resolvedKey == null || !library__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            LibraryDao targetDao = daoSession.getLibraryDao();
            Library libraryNew = targetDao.load(__key);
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
            libraryId = library == null ? null : library.getId();
            library__resolvedKey = libraryId;
        }
    }
}
