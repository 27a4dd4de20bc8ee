// Stand-in of the kd.bos platform: deep copy of a data object, optionally clearing every pk.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public class CloneUtils {
    private final boolean clearPrimaryKeyValue;

    /**
     * onlyDbProperty is ignored here, so every property of the type is copied, whereas the
     * platform can limit the copy to stored properties.
     */
    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(DynamicObject source) {
        DynamicObject copy = new DynamicObject(source.getDataEntityType());
        for (IDataEntityProperty property : source.getDataEntityType().getProperties()) {
            String name = property.getName();
            if (property instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(name);
                for (DynamicObject row : source.getDynamicObjectCollection(name)) {
                    rows.add((DynamicObject) clone(row));
                }
            } else if (!(clearPrimaryKeyValue && "id".equals(name)) && source.getRaw(name) != null) {
                copy.set(name, source.getRaw(name));
            }
        }
        return copy;
    }
}
