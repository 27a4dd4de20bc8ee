// Stand-in of the kd.bos platform: a custom data source of a print template, filled by print plug-ins.
package kd.bos.print.core.data.datasource;

public class CustomDataSource extends PrtDataSource {
    private final Object pkId;

    public CustomDataSource(String dsName, Object pkId) {
        super(dsName);
        this.pkId = pkId;
    }

    /** The pk of the record being printed. */
    public Object getPkId() {
        return pkId;
    }
}
