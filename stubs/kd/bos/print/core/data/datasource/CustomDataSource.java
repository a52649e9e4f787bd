package kd.bos.print.core.data.datasource;

import java.util.List;

import kd.bos.print.core.data.DataRowSet;

/** Stand-in for the host platform: a custom data source of a print template, beside the main data row it prints for. */
public class CustomDataSource {
    private final String dsName;
    private final DataRowSet mainDataRow;
    private final List<String> queryField;

    public CustomDataSource(String dsName, DataRowSet mainDataRow, List<String> queryField) {
        this.dsName = dsName;
        this.mainDataRow = mainDataRow;
        this.queryField = queryField;
    }

    public String getDsName() {
        return dsName;
    }

    public DataRowSet getMainDataRow() {
        return mainDataRow;
    }

    public List<String> getQueryField() {
        return queryField;
    }
}
