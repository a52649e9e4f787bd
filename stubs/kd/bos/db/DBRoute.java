package kd.bos.db;

/** Stand-in for the host platform: names a database route; every route of this stand-in goes to the one PostgreSQL database. */
public class DBRoute {
    public static final DBRoute basedata = new DBRoute();

    public static DBRoute of(String routeKey) {
        return new DBRoute();
    }
}
