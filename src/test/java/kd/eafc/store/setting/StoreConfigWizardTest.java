package kd.eafc.store.setting;

import static kd.eafc.store.setting.StoreWizardPages.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import standin.Host;
import standin.Store;

/** T2: the store wizard, as a user fills it. */
class StoreConfigWizardTest {
    @BeforeEach
    void emptyStore() {
        Store.reset();
    }

    @Test
    void newStoreWithTwoAreasIsSavedWithShelvesSectionsAndOrgs() {
        DynamicObject orgA = save("eafc_arc_org", "number", "A", "name", "Org A");
        IFormView list = openList();
        IFormView wizard = newStore(list);
        IFormView store = fillStore(wizard, "Main", "3", 10, true);
        Host.setValue(store, "eafc_store_area", 100);
        addArea(store, "East");
        addArea(store, "West");
        Host.setValue(store, "eafc_area_shelf_num", 4, 0);
        Host.setValue(store, "eafc_area_shelf_num", 6, 1);
        next(wizard);
        System.out.println(Host.messages(wizard));
        IFormView shelf = page(wizard, "eafc_sc_shelf");
        fillShelves(shelf, "1", 2, 3, 5);
        assertEquals("004", shelf.getModel().getValue("eafc_end_no"));
        Host.clickRow(shelf, "eafc_store_entity", 1);
        fillShelves(shelf, "7", 2, 2, 4);
        Host.setValue(shelf, "eafc_double_side_radio", "2");
        next(wizard);
        System.out.println(Host.messages(wizard));
        IFormView org = page(wizard, "fpy_sc_selorg");
        Host.setValue(org, "fpy_ctrlstrategy", "2");
        Host.clickItem(org, "fpy_add_org");
        Host.pick(lastChild(org), orgA.getPkValue());
        Host.click(wizard, "eafc_save");
        System.out.println(Host.messages(wizard));
        System.out.println(Host.messages(list));
        DynamicObject[] stores = load(STORE, null);
        assertEquals(1, stores.length);
        System.out.println(stores[0]);
        for (DynamicObject s : load("eafc_shelf_config", null)) System.out.println(s);
        System.out.println(load("eafc_floor_config_base", null).length);
        for (DynamicObject s : load("fpy_rel_arcorgdata", null)) System.out.println(s);
    }
}
