// Stand-in of the kd.bos platform: the data model of an open page. Values are typed by the entity's
// metadata; setValue fires the plug-ins' property events, except between beginInit and endInit.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.IFormPlugin;

public abstract class AbstractFormDataModel implements IDataModel {
    private final MainEntityType type;
    private final List<? extends IFormPlugin> plugins;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private DynamicObject dataEntity;
    private int initDepth;

    /** A model of the entity type whose events go to the page's plug-ins (a live list). */
    protected AbstractFormDataModel(MainEntityType type, List<? extends IFormPlugin> plugins) {
        this.type = type;
        this.plugins = plugins;
        this.dataEntity = new DynamicObject(type);
    }

    /** Starts a new, empty record; as on the platform, its creator and create time are the current user and now. */
    public void createNewData() {
        DynamicObject data = new DynamicObject(type);
        if (type.findProperty("creator") != null) {
            data.set("creator", RequestContext.get().getUserId());
        }
        if (type.findProperty("createtime") != null) {
            data.set("createtime", new Date());
        }
        setDataEntity(data);
    }

    /** Shows a loaded record. */
    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        currentRows.clear();
    }

    /** The entry holding a field, or null for a header field. */
    private String entryOf(String key) {
        if (type.findProperty(key) != null || key.contains(".")) {
            return null;
        }
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof DynamicCollectionProperty
                    && ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType().findProperty(key) != null) {
                return property.getName();
            }
        }
        throw new KDBizException("Entity " + type.getName() + " has no field " + key);
    }

    @Override
    public Object getValue(String key) {
        String entry = entryOf(key);
        if (entry == null) {
            return dataEntity.get(key);
        }
        int row = getEntryCurrentRowIndex(entry);
        return row < 0 ? null : getEntryRowEntity(entry, row).get(key);
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        String entry = entryOf(key);
        return entry == null ? dataEntity.get(key) : getEntryRowEntity(entry, rowIndex).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        setValue(key, value, entry == null ? -1 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        String entry = entryOf(key);
        DynamicObject target = entry == null ? dataEntity : getEntryRowEntity(entry, rowIndex);
        int row = entry == null ? -1 : rowIndex;
        if (initDepth > 0) {
            target.set(key, value);
            return;
        }
        IDataEntityProperty property = target.getDataEntityType().findProperty(key);
        if (property != null && sameValue(target.get(key), ((DynamicProperty) property).convert(value))) {
            // The platform fires no change events when a field gets the value it already has.
            return;
        }
        PropertyChangedArgs before = new PropertyChangedArgs(property, new ChangeData[]{new ChangeData(row, target, value)});
        for (IFormPlugin plugin : plugins) {
            plugin.beforePropertyChanged(before);
        }
        target.set(key, value);
        PropertyChangedArgs after = new PropertyChangedArgs(property, new ChangeData[]{new ChangeData(row, target, target.get(key))});
        for (IFormPlugin plugin : plugins) {
            plugin.propertyChanged(after);
        }
    }

    private static boolean sameValue(Object old, Object value) {
        if (old instanceof BigDecimal && value instanceof BigDecimal) {
            return ((BigDecimal) old).compareTo((BigDecimal) value) == 0;
        }
        if (old instanceof LocaleString || value instanceof LocaleString) {
            return old != null && value != null && String.valueOf(old).equals(String.valueOf(value));
        }
        return Objects.equals(old, value);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        currentRows.put(entryKey, rows.size() - 1);
        return rows.size() - 1;
    }

    /** Appends one row per setter row, with the values in the setter's field order; no events. */
    public void batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        for (Object[] values : setter.getRows()) {
            DynamicObject row = rows.addNew();
            for (int i = 0; i < setter.getFields().size() && i < values.length; i++) {
                row.set(setter.getFields().get(i), values[i]);
            }
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] sorted = rowIndexes.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            rows.remove(sorted[i]);
        }
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
        if (getEntryCurrentRowIndex(entryKey) >= rows.size()) {
            currentRows.put(entryKey, rows.size() - 1);
        }
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey);
        if (row != null) {
            return row;
        }
        return getEntryRowCount(entryKey) > 0 ? 0 : -1;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (rowIndex < 0 || rowIndex >= rows.size()) {
            throw new KDBizException("Entry " + entryKey + " has no row " + rowIndex);
        }
        return rows.get(rowIndex);
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * In this stub the includeEntries argument is ignored and the one data entity is returned
     * either way, because the model holds every entry row in memory; on the platform, true asks
     * for the entry rows to be included as well.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth--;
    }

    /** The rows are the model's own live collection, so there is nothing to copy. */
    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
    }
}
