/*
 * Declares generic row operations on Entity types: lookups by id, by field or over a whole table,
 * single and batched creates, updates and deletes, and table clearing. Each method is generic over
 * an Entity class, so one implementation serves every mapped table.
 */
package unnamed;

import android.content.ContentValues;

import java.util.Collection;
import java.util.List;

/**
 * Generic ORMLite reads and writes of Entity rows, implemented by BaseDataAccess.
 */
public interface DataAccess {

    <T1, T2 extends Entity> List<T2> queryByField(T1 fieldValue, Class<T2> clazz, String fieldName);

    <T extends Entity> T queryById(Object id, Class<T> clazz);

    <T extends Entity> List<T> queryAll(Class<T> clazz);

    <T extends Entity> void deleteById(Object id, Class<T> clazz);

    <T extends Entity> void deleteAllByIds(List<Object> ids, Class<T> clazz);

    <T extends Entity> int deleteAllEntities(Collection<T> items);

    <T extends Entity> boolean clearTable(Class<T> clazz);

    <T extends Entity> void createOrUpdateAll(Collection<T> collection);

    <T extends Entity> void createOrUpdateInBatches(List<T> list);

    <T extends Entity> void createInBatches(List<T> list);

    <T extends Entity> void createOrUpdateEntity(T t);

    <T extends Entity> int deleteInBatches(List<T> list, Class<? extends Entity> clazz);

    /**
     * Unlike the other methods, this takes a raw table name and ContentValues rather than an
     * Entity class.
     */
    int updateByIntColumn(String tableName, String column, int value, ContentValues contentValues);
}
