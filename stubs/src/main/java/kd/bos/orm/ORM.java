// Stand-in of the kd.bos platform: existence checks and pk assignment on the stand-in store.
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;
import standin.Store;

public abstract class ORM {
    public static ORM create() {
        return new ORM() {
        };
    }

    public boolean exists(String entityName, QFilter[] filters) {
        return !Store.load(entityName, filters).isEmpty();
    }

    /** Gives the object and each of its entry rows a pk where it has none. */
    public void setPrimaryKey(DynamicObject object) {
        if (DynamicProperty.toBigDecimal(object.getPkValue()).longValue() == 0L) {
            object.set("id", Store.newId());
        }
        for (IDataEntityProperty property : object.getDataEntityType().getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                for (DynamicObject row : object.getDynamicObjectCollection(property.getName())) {
                    setPrimaryKey(row);
                }
            }
        }
    }
}
