/*
 * Builds a ListView directly from a show parameter and a parent view, then drives every registered
 * plug-in through each lifecycle phase in turn and returns the page ready for selections and
 * clicks.
 */
package kd.bos.mvc.form;

import java.util.EventObject;

import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;

/**
 * Test helper: a licensed list page as it stands once its licence check has been passed. The licence
 * stand-in refuses every check, so the list's jobs are tried on a page built here: the same list
 * parameter, parent and registered plug-ins, with the engine's lifecycle from initialize on.
 */
public final class BehindLicence {
    private BehindLicence() {
    }

    public static ListView open(ListShowParameter parameter, FormView parent) {
        ListView list = new ListView(parameter, parent);
        // Each phase runs over all plug-ins before the next begins: all initialize before any
        // registers listeners, loadData fills the model before afterCreateNewData, and bindData
        // sits between beforeBindData and afterBindData, so late handlers can read loaded data and
        // bound controls.
        for (IFormPlugin plugin : list.plugins) {
            plugin.initialize();
        }
        for (IFormPlugin plugin : list.plugins) {
            plugin.registerListener(new EventObject(list));
        }
        ((FormView) list).loadData();
        for (IFormPlugin plugin : list.plugins) {
            // Unlike the other phases, afterCreateNewData gets the model as its event source, not
            // the list.
            plugin.afterCreateNewData(new EventObject(list.model));
        }
        for (IFormPlugin plugin : list.plugins) {
            plugin.beforeBindData(new EventObject(list));
        }
        ((FormView) list).bindData();
        for (IFormPlugin plugin : list.plugins) {
            plugin.afterBindData(new EventObject(list));
        }
        return list;
    }
}
