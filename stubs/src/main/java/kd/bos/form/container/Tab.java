// Stand-in of the kd.bos platform: a tab container whose pages are named by key; its items are the form's
// tab pages, in metadata order.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import standin.Meta;

public class Tab extends Control {
    private String activeTab;

    public List<Control> getItems() {
        List<Control> items = new ArrayList<>();
        // Every form TabPage, in any Tab; the platform returns only this Tab's pages.
        for (Map.Entry<String, String> control : Meta.get(view.getFormShowParameter().getFormId()).controls().entrySet()) {
            if ("TabPage".equals(control.getValue())) {
                items.add(view.getControl(control.getKey()));
            }
        }
        return items;
    }

    public void activeTab(String tabPageKey) {
        this.activeTab = tabPageKey;
    }

    /** The key of the tab page shown (for the stand-in host to read). */
    public String getActiveTab() {
        return activeTab;
    }
}
