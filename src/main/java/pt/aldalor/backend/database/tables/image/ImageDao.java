/*
 * Generic DAO that Image names as its daoClass; it only passes the connection and the mapped class
 * to BaseDaoImpl, so it behaves as the default DAO.
 */
package pt.aldalor.backend.database.tables.image;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * DAO of the Image table
 */
public class ImageDao<T, ID> extends BaseDaoImpl<T, ID> {

    public ImageDao(ConnectionSource connectionSource, Class<T> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
