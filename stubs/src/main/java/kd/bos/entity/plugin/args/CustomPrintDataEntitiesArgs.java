// Stand-in of the kd.bos platform: the records to print, which a print service plug-in may replace.
package kd.bos.entity.plugin.args;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class CustomPrintDataEntitiesArgs {
    private final List<Object> pkIds;
    private final DynamicObjectType dynamicObjectType;
    private List<DynamicObject> dataEntities;

    public CustomPrintDataEntitiesArgs(List<Object> pkIds, DynamicObjectType dynamicObjectType, List<DynamicObject> dataEntities) {
        this.pkIds = pkIds;
        this.dynamicObjectType = dynamicObjectType;
        this.dataEntities = dataEntities;
    }

    public List<Object> getPkIds() {
        return pkIds;
    }

    public DynamicObjectType getDynamicObjectType() {
        return dynamicObjectType;
    }

    public List<DynamicObject> getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(List<DynamicObject> dataEntities) {
        this.dataEntities = dataEntities;
    }
}
