// Stand-in of the kd.bos platform: gives a print plug-in the current row of the main data source.
package kd.bos.print.core.data;

public class DataVisitor {
    private final DataRowSet dataRowSet;

    public DataVisitor(DataRowSet dataRowSet) {
        this.dataRowSet = dataRowSet;
    }

    public DataRowSet getDataRowSet() {
        return dataRowSet;
    }
}
