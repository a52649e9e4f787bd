package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** Stand-in for the host platform: unique ids from the database's id sequence. */
public class DBServiceHelper {
    public static long genGlobalLongId() {
        return genLongIds("", 1)[0];
    }

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        try (DataSet ds = DB.queryDataSet("genLongIds", DBRoute.basedata,
                "select nextval('t_bas_idseq') as id from generate_series(1, ?)", new Object[]{count})) {
            for (int i = 0; i < count; i++) {
                ids[i] = ds.next().getLong("id");
            }
        }
        return ids;
    }
}
