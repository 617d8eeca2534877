/*
 * Empty DAO interface; Alert.save casts the instance to AlertDaoImpl to reach its members.
 */
package app.alert;

public interface AlertDao {
}
