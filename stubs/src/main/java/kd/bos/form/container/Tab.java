// Stand-in of the kd.bos platform: a tab container whose pages are named by key.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Tab extends Control {
    private String activeTab;

    public void activeTab(String tabPageKey) {
        this.activeTab = tabPageKey;
    }

    /** The key of the tab page shown (for the stand-in host to read). */
    public String getActiveTab() {
        return activeTab;
    }
}
