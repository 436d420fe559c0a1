/*
 * Static helpers that fetch the greenDAO DAO for an entity class from the session kept by
 * DatabaseHolder and forward insert, update, delete, load and query calls to it. Each method goes
 * through getDao, so DatabaseHolder.init must have run first; the DAO is looked up again on every
 * call and is not cached here.
 */
package ru.calrerel.library.repository;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

public class DaoUtils {
    public static <T> void insert(Class<T> cls, Object entity) {
        getDao(cls).insert(entity);
    }

    public static <T> void insertOrReplaceAll(Class<T> cls, Iterable iterable) {
        getDao(cls).insertOrReplaceInTx(iterable);
    }

    /**
     * Returns the raw AbstractDao type, so results are unchecked and load has to cast to T.
     */
    private static <T> AbstractDao getDao(Class<T> cls) {
        return DatabaseHolder.getSession().getDao(cls);
    }

    public static <T> void update(Class<T> cls, Object entity) {
        getDao(cls).update(entity);
    }

    public static <T> void insertAll(Class<T> cls, Iterable iterable) {
        getDao(cls).insertInTx(iterable);
    }

    public static <T> void insertOrReplace(Class<T> cls, Object entity) {
        getDao(cls).insertOrReplaceInTx(entity);
    }

    public static <T> void delete(Class<T> cls, Object entity) {
        getDao(cls).delete(entity);
    }

    public static <T> QueryBuilder<T> queryBuilder(Class<T> cls) {
        return getDao(cls).queryBuilder();
    }

    public static <T> void deleteAll(Class<T> cls) {
        getDao(cls).deleteAll();
    }

    public static <T> List<T> loadAll(Class<T> cls) {
        return getDao(cls).loadAll();
    }

    /**
     * greenDAO returns null when no row has this key.
     */
    public static <T> T load(Class<T> cls, Long id) {
        return (T) getDao(cls).load(id);
    }

    // The given clause is appended to the DAO's own SELECT statement
    public static <T> List<T> queryRawWithArgs(Class<T> cls, String where, String... args) {
        return getDao(cls).queryRawCreate(where, args).list();
    }

    // The given string is a complete SQL statement
    public static <T> List<T> queryRaw(Class<T> cls, String sql, String... args) {
        return de.greenrobot.dao.query.Query.internalCreate(getDao(cls), sql, args).list();
    }

    /**
     * Counts by loading every matching entity and taking the list size; the one arg fills a single
     * placeholder in the clause.
     */
    public static <T> int countRaw(Class<T> cls, String where, String arg) {
        return getDao(cls).queryRawCreate(where, arg).list().size();
    }
}
