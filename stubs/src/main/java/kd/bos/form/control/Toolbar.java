// Stand-in of the kd.bos platform: a toolbar; a click on one of its items goes to its item listeners.
package kd.bos.form.control;

import com.alibaba.fastjson.JSONObject;

import kd.bos.list.IListView;
import standin.Meta;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    /** The item listeners (for the stand-in's view, which delivers item clicks). */
    public List<ItemClickListener> getItemClickListeners() {
        return itemClickListeners;
    }

    /** The toolbar's items (metadata "toolbarItems": toolbar key -> item keys). */
    public List<Control> getItems() {
        String formId = view instanceof IListView ? ((IListView) view).getBillFormId() : view.getFormShowParameter().getFormId();
        JSONObject toolbars = Meta.get(formId).json.getJSONObject("toolbarItems");
        List<Control> items = new ArrayList<>();
        if (toolbars != null && toolbars.getJSONArray(key) != null) {
            for (Object itemKey : toolbars.getJSONArray(key)) {
                Control item = new Control();
                item.setKey(String.valueOf(itemKey));
                item.setView(view);
                items.add(item);
            }
        }
        return items;
    }
}
