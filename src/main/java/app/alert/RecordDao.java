/*
 * Interface with no methods; callers cast it to RecordDaoImpl to run queries.
 */
package app.alert;

public interface RecordDao {

}
