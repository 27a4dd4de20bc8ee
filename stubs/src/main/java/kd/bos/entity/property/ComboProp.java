// Stand-in of the kd.bos platform: a combo field with its items (metadata type "combo:value=name,...").
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends DynamicProperty {
    private final List<ValueMapItem> items = new ArrayList<>();

    public ComboProp(String name, String items) {
        super(name, "combo", null);
        for (String item : items.split(",")) {
            int eq = item.indexOf('=');
            if (eq > 0) {
                this.items.add(new ValueMapItem(item.substring(0, eq), new LocaleString(item.substring(eq + 1))));
            }
        }
    }

    public List<ValueMapItem> getComboItems() {
        return items;
    }
}
