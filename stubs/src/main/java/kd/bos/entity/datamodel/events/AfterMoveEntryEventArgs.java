// Stand-in of the kd.bos platform: fired after entry rows were moved up or down.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class AfterMoveEntryEventArgs {
    private final IDataEntityProperty entryProp;
    private final int[] rowIndexs;

    public AfterMoveEntryEventArgs(IDataEntityProperty entryProp, int[] rowIndexs) {
        this.entryProp = entryProp;
        this.rowIndexs = rowIndexs;
    }

    /** The entry whose rows moved. */
    public IDataEntityProperty getEntryProp() {
        return entryProp;
    }

    /** The rows' indexes after the move. */
    public int[] getRowIndexs() {
        return rowIndexs;
    }
}
