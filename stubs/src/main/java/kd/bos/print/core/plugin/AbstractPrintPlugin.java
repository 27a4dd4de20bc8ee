// Stand-in of the kd.bos platform: base of print plug-ins; the print engine fires these events.
package kd.bos.print.core.plugin;

import kd.bos.print.core.data.DataVisitor;
import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.BeforeLoadDataEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;

public abstract class AbstractPrintPlugin {
    private DataVisitor mainDataVisitor;

    public void beforeLoadData(BeforeLoadDataEvent evt) {
    }

    public void afterLoadData(AfterLoadDataEvent evt) {
    }

    public void loadCustomData(CustomDataLoadEvent evt) {
    }

    /** The current row of the main data source. */
    public DataVisitor getMainDataVisitor() {
        return mainDataVisitor;
    }

    /** Set by the print engine before the custom data sources of a record are loaded. */
    public void setMainDataVisitor(DataVisitor mainDataVisitor) {
        this.mainDataVisitor = mainDataVisitor;
    }
}
