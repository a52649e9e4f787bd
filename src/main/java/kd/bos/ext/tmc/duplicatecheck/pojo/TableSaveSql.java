/*
 * Groups the SQL for one table: a map of SQL strings and a map of parameter-row lists, both keyed
 * by string, with no logic of its own.
 */
package kd.bos.ext.tmc.duplicatecheck.pojo;

import java.util.List;
import java.util.Map;

public class TableSaveSql {

    private String table;

    private Map<String,String> strSqls;

    /**
     * Each Object[] holds one set of parameters; this class does not check that the two maps share
     * keys.
     */
    private Map<String,List<Object[]>> strValues;

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public Map<String, String> getStrSqls() {
        return strSqls;
    }

    public void setStrSqls(Map<String, String> strSqls) {
        this.strSqls = strSqls;
    }

    public Map<String, List<Object[]>> getStrValues() {
        return strValues;
    }

    public void setStrValues(Map<String, List<Object[]>> strValues) {
        this.strValues = strValues;
    }
}
