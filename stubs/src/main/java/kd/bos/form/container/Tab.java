// Stand-in of the kd.bos platform: a tab control; its items are the tab pages of the form, in metadata order.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import standin.Meta;

public class Tab extends Control {
    private String activeKey;

    public List<Control> getItems() {
        List<Control> items = new ArrayList<>();
        for (Map.Entry<String, String> control : Meta.get(view.getFormShowParameter().getFormId()).controls().entrySet()) {
            if ("TabPage".equals(control.getValue())) {
                items.add(view.getControl(control.getKey()));
            }
        }
        return items;
    }

    public void activeTab(String key) {
        this.activeKey = key;
    }

    /** The tab page shown in front (the stand-in host's view of the page). */
    public String getActiveKey() {
        return activeKey;
    }
}
