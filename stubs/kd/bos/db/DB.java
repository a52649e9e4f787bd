/*
 * Every call goes through run, which uses the connection TX.current() gives when a transaction is
 * open and leaves it open; otherwise it opens a connection of its own and closes it afterwards.
 * Checked exceptions come out as IllegalStateException. SQL passes through dialect, java.util.Date
 * parameters are bound as Timestamp and Character as String, and queryDataSet reads the whole
 * result into memory with lower-cased column labels, which Row's lookup relies on.
 */
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Scanner;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.tx.TX;

/**
 * Stand-in for the host platform: runs the host's SQL on this machine's PostgreSQL. Settings (system property, or the
 * environment variable in capitals with '_'): tmc.db.url, tmc.db.user, tmc.db.password. On first use
 * it creates the host's own id sequence and t_bas_filepathmapping, and runs every module's
 * META-INF/schema.sql.
 */
public class DB {
    private static boolean ready;

    private interface Work<T> {
        T run(Connection connection) throws Exception;
    }

    private static String setting(String name, String fallback) {
        String env = System.getenv(name.toUpperCase().replace('.', '_'));
        return System.getProperty(name, env == null ? fallback : env);
    }

    /** A new connection to the database, ready for use. */
    public static synchronized Connection open() throws SQLException {
        Connection connection = DriverManager.getConnection(setting("tmc.db.url", "jdbc:postgresql://localhost:5432/tmc"),
                setting("tmc.db.user", "tmc"), setting("tmc.db.password", "tmc"));
        if (!ready) {
            ready = true;
            prepare(connection);
        }
        return connection;
    }

    private static void prepare(Connection connection) throws SQLException {
        try (Statement st = connection.createStatement()) {
            st.execute("CREATE SEQUENCE IF NOT EXISTS t_bas_idseq");
            st.execute("CREATE TABLE IF NOT EXISTS t_bas_filepathmapping (fpath VARCHAR(500) NOT NULL, ffileid VARCHAR(100) NOT NULL)");
            Enumeration<URL> scripts = DB.class.getClassLoader().getResources("META-INF/schema.sql");
            while (scripts.hasMoreElements()) {
                for (String sql : read(scripts.nextElement()).split(";")) {
                    // A piece that holds only comments or whitespace after splitting on ';' is
                    // skipped.
                    if (sql.replaceAll("--[^\n]*", "").trim().isEmpty()) {
                        continue;
                    }
                    try {
                        st.execute(dialect(sql));
                    } catch (SQLException e) {
                        if (!"42P07".equals(e.getSQLState())) { // a table already there is kept
                            throw e;
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new SQLException(e);
        }
    }

    private static String read(URL url) throws IOException {
        try (InputStream in = url.openStream(); Scanner all = new Scanner(in, "UTF-8")) {
            return all.useDelimiter("\\A").hasNext() ? all.next() : "";
        }
    }

    /** Turns the host's dialect into PostgreSQL's as far as the module's SQL needs. */
    static String dialect(String sql) {
        return sql.replaceAll("(?i)\\bNVARCHAR\\b", "VARCHAR").replaceAll("(?i)\\bDATETIME\\b", "TIMESTAMP")
                .replaceAll("(?i)\\bCLUSTERED\\s+", "");
    }

    private static <T> T run(Work<T> work) {
        Connection tx = TX.current();
        try {
            if (tx != null) {
                return work.run(tx);
            }
            try (Connection connection = open()) {
                return work.run(connection);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = connection.prepareStatement(dialect(sql));
        for (int i = 0; params != null && i < params.length; i++) {
            Object v = params[i];
            if (v instanceof Date) {
                v = new Timestamp(((Date) v).getTime());
            } else if (v instanceof Character) {
                v = v.toString();
            }
            ps.setObject(i + 1, v);
        }
        return ps;
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, new Object[0]);
    }

    /** True when the statement ran. */
    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return run(c -> {
            try (PreparedStatement ps = prepare(c, sql, params)) {
                ps.execute();
                return true;
            }
        });
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return run(c -> {
            try (PreparedStatement ps = prepare(c, sql, null); ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        });
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.sql.toString(), sql.params.toArray());
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return run(c -> {
            try (PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();
                List<String> columns = new ArrayList<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    columns.add(meta.getColumnLabel(i).toLowerCase());
                }
                List<Row> rows = new ArrayList<>();
                while (rs.next()) {
                    Object[] values = new Object[columns.size()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = rs.getObject(i + 1);
                    }
                    rows.add(new Row(columns, values));
                }
                return new DataSet(rows);
            }
        });
    }
}
