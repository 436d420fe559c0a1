/*
 * Builds one session's set of DAOs from the config map prepared by DaoMaster. For each of the
 * seven entity types it clones the shared config, gives the clone an identity scope of the
 * requested type, and creates the DAO over it. It then registers that DAO under the entity class,
 * so session calls that take only an entity can find the right DAO. The getters return these same
 * DAO instances for the whole life of the session.
 */
package ru.brarevel.library.database;

import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * {@inheritDoc}
 * 
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * Each is cloned from the master's map before its identity scope is set, so the scope is set
     * on the clone rather than on the map's entry.
     */
    private final DaoConfig rubricDaoConfig;
    private final DaoConfig libraryDaoConfig;
    private final DaoConfig prayerDaoConfig;
    private final DaoConfig trackDaoConfig;
    private final DaoConfig payDaoConfig;
    private final DaoConfig necessaryGroupDaoConfig;
    private final DaoConfig necessaryLibraryDaoConfig;

    private final RubricDao rubricDao;
    private final LibraryDao libraryDao;
    private final PrayerDao prayerDao;
    private final TrackDao trackDao;
    private final PayDao payDao;
    private final NecessaryGroupDao necessaryGroupDao;
    private final NecessaryLibraryDao necessaryLibraryDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // All seven DAO classes must be keys in the map; a missing entry makes get return null and
        // the clone call throw NullPointerException. DaoMaster's constructor registers all seven.
        rubricDaoConfig = daoConfigMap.get(RubricDao.class).clone();
        rubricDaoConfig.initIdentityScope(type);

        libraryDaoConfig = daoConfigMap.get(LibraryDao.class).clone();
        libraryDaoConfig.initIdentityScope(type);

        prayerDaoConfig = daoConfigMap.get(PrayerDao.class).clone();
        prayerDaoConfig.initIdentityScope(type);

        trackDaoConfig = daoConfigMap.get(TrackDao.class).clone();
        trackDaoConfig.initIdentityScope(type);

        payDaoConfig = daoConfigMap.get(PayDao.class).clone();
        payDaoConfig.initIdentityScope(type);

        necessaryGroupDaoConfig = daoConfigMap.get(NecessaryGroupDao.class).clone();
        necessaryGroupDaoConfig.initIdentityScope(type);

        necessaryLibraryDaoConfig = daoConfigMap.get(NecessaryLibraryDao.class).clone();
        necessaryLibraryDaoConfig.initIdentityScope(type);

        // DAOs are built only after every config has its scope, and each receives this session so
        // the entities it attaches can reach back to it.
        rubricDao = new RubricDao(rubricDaoConfig, this);
        libraryDao = new LibraryDao(libraryDaoConfig, this);
        prayerDao = new PrayerDao(prayerDaoConfig, this);
        trackDao = new TrackDao(trackDaoConfig, this);
        payDao = new PayDao(payDaoConfig, this);
        necessaryGroupDao = new NecessaryGroupDao(necessaryGroupDaoConfig, this);
        necessaryLibraryDao = new NecessaryLibraryDao(necessaryLibraryDaoConfig, this);

        // Maps entity classes to DAOs; without this, session methods given only an entity would
        // not know which DAO handles it.
        registerDao(Rubric.class, rubricDao);
        registerDao(Library.class, libraryDao);
        registerDao(Prayer.class, prayerDao);
        registerDao(Track.class, trackDao);
        registerDao(Pay.class, payDao);
        registerDao(NecessaryGroup.class, necessaryGroupDao);
        registerDao(NecessaryLibrary.class, necessaryLibraryDao);
    }

    public RubricDao getRubricDao() {
        return rubricDao;
    }

    public LibraryDao getLibraryDao() {
        return libraryDao;
    }

    public PrayerDao getPrayerDao() {
        return prayerDao;
    }

    public TrackDao getTrackDao() {
        return trackDao;
    }

    public PayDao getPayDao() {
        return payDao;
    }

    public NecessaryGroupDao getNecessaryGroupDao() {
        return necessaryGroupDao;
    }

    public NecessaryLibraryDao getNecessaryLibraryDao() {
        return necessaryLibraryDao;
    }
}
