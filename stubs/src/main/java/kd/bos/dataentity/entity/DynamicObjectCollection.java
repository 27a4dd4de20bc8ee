// Stand-in of the kd.bos platform: the live rows of an entry (or the rows of a query).
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private DynamicObjectType rowType;
    private Object parent;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType rowType, Object parent) {
        this.rowType = rowType;
        this.parent = parent;
    }

    /** Appends a new row of the collection's row type, numbered after the last one. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(rowType);
        if (rowType.findProperty("seq") != null) {
            row.set("seq", size() + 1);
        }
        add(row);
        return row;
    }

    public DynamicObjectType getDynamicObjectType() {
        return rowType;
    }

    public Object getParent() {
        return parent;
    }

    public int getRowCount() {
        return size();
    }
}
