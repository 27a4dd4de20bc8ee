/*
 * Drives the store list and the store wizard from tests through Host by opening pages, pressing
 * buttons and setting field values, then reads saved records back. The calls depend on each other
 * in order: openList, then newStore to get the wizard, then fillStore and addArea on its store
 * page, then next, then fillShelves on the shelf page that page returns. lastChild and page find
 * the view that an earlier action opened.
 */
package kd.eafc.store.setting;

import static kd.eafc.store.TestRecords.create;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Host;

/** What a user does on the store list and the store wizard, and the data the tests make. */
final class StoreWizardPages {
    /**
     * Form id of the store entity; openList opens its list.
     */
    static final String STORE = "eafc_store_config_base";

    private StoreWizardPages() {
    }

    static IFormView openList() {
        return Host.openList(STORE);
    }

    /** The page the list opened last. */
    static FormView lastChild(IFormView view) {
        List<FormView> children = Host.children(view);
        // Takes the newest child, so call it straight after the action that opens the page. With
        // no children, get(-1) throws IndexOutOfBoundsException.
        return children.get(children.size() - 1);
    }

    /** New on the list: the wizard opens on the store page. */
    static IFormView newStore(IFormView list) {
        Host.clickItem(list, "new");
        return lastChild(list);
    }

    /** The wizard's page of a step ("eafc_sc_store", "eafc_sc_shelf" or "fpy_sc_selorg"). */
    static IFormView page(IFormView wizard, String formId) {
        // The wizard's page cache maps a step's form id to the page id of the view opened for that
        // step, and getView resolves that page id.
        return wizard.getView(wizard.getPageCache().get(formId));
    }

    /** Fills the store page's header: name, serial bit, shelf count, areas on or off. */
    static IFormView fillStore(IFormView wizard, String name, String bit, int shelves, boolean areas) {
        IFormView store = page(wizard, "eafc_sc_store");
        Host.setValue(store, "name", name);
        Host.setValue(store, "eafc_shelf_serial_bit", bit);
        Host.setValue(store, "eafc_shelf_num", shelves);
        Host.setValue(store, "eafc_area_config", areas);
        return store;
    }

    /** Adds an area row and names it; the row gets its number and its share of the shelves. */
    static void addArea(IFormView store, String name) {
        Host.clickItem(store, "newentry");
        Host.setValue(store, "eafc_area_name", name);
    }

    static void next(IFormView wizard) {
        Host.click(wizard, "eafc_next_step");
    }

    /** Fills the shelf page's header for the current card. */
    static void fillShelves(IFormView shelf, String startNo, int layers, int nodes, int boxes) {
        Host.setValue(shelf, "eafc_start_no", startNo);
        Host.setValue(shelf, "eafc_single_side_num", layers);
        Host.setValue(shelf, "eafc_single_layer_num", nodes);
        Host.setValue(shelf, "eafc_box_num", boxes);
    }

    static DynamicObject[] load(String entity, QFilter filter) {
        // Only the id field is selected. A null filter is passed as a null filter array rather
        // than calling toArray on it.
        return BusinessDataServiceHelper.load(entity, "id", filter == null ? null : filter.toArray());
    }

}
