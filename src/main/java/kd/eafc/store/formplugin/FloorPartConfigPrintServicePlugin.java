/*
 * Reshapes print data for floor configuration records. The selected records are loaded and cut
 * into pages of at most eight. Each page becomes one new eafc_floor_config_base object, whose
 * fields are filled from that page's records. After output, any element whose value map has
 * barcode "0" is hidden.
 */
package kd.eafc.store.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractPrintServicePlugin;
import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;
import kd.bos.entity.plugin.args.OutputElementArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 楼层配置打印插件,处理编码条码格式
 */
public class FloorPartConfigPrintServicePlugin extends AbstractPrintServicePlugin{
    private final static Integer PAGE_SIZE = 8;
    /**
     * Target field names in order: record k of a page writes into the k-th name, so the array
     * needs at least PAGE_SIZE entries.
     */
    private final static String[] STR_LIST = {"number","name","status","enable","creator.number","creator.name","modifier.number","modifier.name"};


    @Override
    public void customPrintDataEntities(CustomPrintDataEntitiesArgs e) {

        List<Object> pkIds = e.getPkIds();
        if (CollectionUtils.isEmpty(pkIds)) {
            return;
        }
        // 过滤套打插件，
        if (!"eafc_floor_config_base".equals(e.getDynamicObjectType().getName())) {
            return;
        }
        DynamicObject[] floorConfigs = BusinessDataServiceHelper.load(pkIds.toArray(), e.getDynamicObjectType());
        List<DynamicObject> records = Arrays.stream(floorConfigs).collect(Collectors.toList());
        List<DynamicObject> customDataEntities = new ArrayList<>();

        if (records.size() <= PAGE_SIZE) {
            customDataEntities.add(newDynamicObjectField(records,STR_LIST));
        } else {
            // 分页数
            int count = (records.size() + PAGE_SIZE - 1) / PAGE_SIZE;
            List<List<DynamicObject>> pages = Stream.iterate(0, i -> i + 1).limit(count).parallel().map(
                    i -> records.stream().skip((long) i * PAGE_SIZE).limit(PAGE_SIZE).parallel().collect(Collectors.toList())
            ).collect(Collectors.toList());
            for (List<DynamicObject> dynamicObjects : pages) {
                customDataEntities.add(newDynamicObjectField(dynamicObjects, STR_LIST));
            }

        }

        // The print then renders one entity per page instead of one per record.
        e.setDataEntities(customDataEntities);
    }

    private DynamicObject newDynamicObjectField(List<DynamicObject> records, String[] strList) {
        int index = 0;
        DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject("eafc_floor_config_base");
        for (DynamicObject object : records) {
            initNewDynamicObjectField(strList[index++],object,newDynamicObject);
        }
        return newDynamicObject;
    }

    private void  initNewDynamicObjectField(String fieldName, DynamicObject ogDynamicObject, DynamicObject newDynamicObject) {
        String[] split = fieldName.split("\\.");
        if (split.length > 1) {
            String dynamicFieldName = split[0];
            // For a dotted name such as creator.number, the sub-object is reused if an earlier
            // name already created it, so creator.name lands on the same object. Otherwise a new
            // object of the source reference's type is created.
            DynamicObject newDynamicFieldObject = newDynamicObject.getDynamicObject(dynamicFieldName);
            if (newDynamicFieldObject == null) {
                DynamicObject user = ogDynamicObject.getDynamicObject(dynamicFieldName);
                newDynamicFieldObject = BusinessDataServiceHelper.newDynamicObject(user.getDataEntityType().getName());
            }
            // Every target field, plain or nested, gets the source record's number value.
            newDynamicFieldObject.set(split[1],ogDynamicObject.getString("number"));
            newDynamicObject.set(dynamicFieldName,newDynamicFieldObject);
        } else {
            newDynamicObject.set(fieldName,ogDynamicObject.getString("number"));
        }
    }

    @Override
    public void afterOutputElement(OutputElementArgs e) {
        if (e.getOutput() != null) {
            Map<String, Object> map = (Map)e.getOutput().getValue();
            // Only a barcode value equal to the string "0" hides the element; a missing map or key
            // leaves it shown.
            if (map != null && "0".equals(map.get("barcode"))) {
                e.getOutput().setHide(Boolean.TRUE);
            }
        }
    }
}
