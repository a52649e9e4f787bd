package kd.bos.db;

import java.sql.ResultSet;

/** Stand-in for the host platform: reads a JDBC result set. */
public interface ResultSetHandler<T> {
    T handle(ResultSet rs) throws Exception;
}
