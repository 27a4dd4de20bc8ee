/*
 * Runs the store list's actions through Host against Store. New and view open the wizard with add
 * or edit status, import opens a relations dialog, and delete removes a store together with its
 * shelf and section records. A store whose shelves hold boxes opens read-only and is kept on
 * delete. A refused store delete keeps its shelves and sections as well. Each test empties Store
 * and builds its records with storeWithShelf or create.
 */
package kd.eafc.store.setting;

import static kd.eafc.store.TestRecords.create;
import static kd.eafc.store.setting.StoreWizardPages.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Host;
import standin.Records;
import standin.Store;

/** T1: the store list: new, edit or view, delete, import. */
class StoreSettingListPluginTest {
    @BeforeEach
    void emptyStore() {
        Store.reset();
    }

    /** A stored store with one area and a shelf holding the given number of boxes. */
    private static DynamicObject storeWithShelf(String number, int boxesOnShelf) {
        DynamicObject store = BusinessDataServiceHelper.newDynamicObject(STORE);
        store.set("number", number);
        store.set("name", "Store " + number);
        store.set("enable", "1");
        store.set("eafc_area_config", true);
        DynamicObject area = store.getDynamicObjectCollection("eafc_entryentity").addNew();
        area.set("eafc_area_no", "01");
        area.set("eafc_area_name", "Area " + number);
        area.set("eafc_area_status", "1");
        Store.save(store);
        // The shelf is created after Store.save and refers to the area by its key. Its
        // eafc_box_used count decides below whether the store counts as holding boxes.
        create("eafc_shelf_config", "billno", number + "-01-01", "eafc_area_fid", area.getPkValue(), "eafc_box_used", boxesOnShelf);
        return store;
    }

    private static int shelvesOf(DynamicObject store) {
        Object areaId = store.getDynamicObjectCollection("eafc_entryentity").get(0).getPkValue();
        // Counts the shelves of the store's first area.
        return load("eafc_shelf_config", new QFilter("eafc_area_fid", "=", areaId)).length;
    }

    @Test
    void newEditViewDeleteAndImportFromTheList() {
        // free has no boxes on its shelf; used has 3.
        DynamicObject free = storeWithShelf("0001", 0);
        DynamicObject used = storeWithShelf("0002", 3);
        IFormView list = openList();

        IFormView wizard = newStore(list);
        assertEquals("eafc_store_config_process", wizard.getFormShowParameter().getFormId());
        assertEquals(OperationStatus.ADDNEW, wizard.getFormShowParameter().getStatus());
        // 0001 and 0002 are taken, so the new store gets 0003.
        assertEquals("0003", page(wizard, "eafc_sc_store").getModel().getValue("number"));
        // confirm_result is set to quit before closing this unsaved new store; closing such a
        // store otherwise asks for confirmation.
        wizard.getPageCache().put("confirm_result", "quit");
        Host.close(wizard);

        Host.selectRows(list, free.getPkValue());
        Host.clickItem(list, "view");
        wizard = lastChild(list);
        assertEquals(OperationStatus.EDIT, wizard.getFormShowParameter().getStatus());
        // The EDIT status and the store's key, passed as storeId, tell the wizard which store to
        // load.
        assertEquals(free.getPkValue(), wizard.getFormShowParameter().getCustomParam("storeId"));
        IFormView storePage = page(wizard, "eafc_sc_store");
        assertEquals("0001", storePage.getModel().getValue("number"));
        assertEquals(Boolean.TRUE, storePage.getModel().getValue("eafc_area_config"));
        // Opening a store without used boxes shows no message.
        assertTrue(Host.messages(storePage).isEmpty());
        Host.close(wizard);

        Host.clickItem(list, "import_store");
        FormView dialog = lastChild(list);
        assertEquals("eafc_relations_dialog", dialog.getFormShowParameter().getFormId());
        // Import passes the store entity as billType to the relations dialog.
        assertEquals(STORE, dialog.getFormShowParameter().getCustomParam("billType"));

        Host.selectRows(list, free.getPkValue());
        Host.clickItem(list, "delete");
        // Deleting free also removes its shelf. used is untouched, and the list refreshes to one
        // row.
        assertNull(BusinessDataServiceHelper.loadSingle(free.getPkValue(), STORE));
        assertEquals(0, shelvesOf(free));
        assertNotNull(BusinessDataServiceHelper.loadSingle(used.getPkValue(), STORE));
        assertEquals(1, Host.rows(list).size());
    }

    @Test
    void deletingAStoreDeletesItsShelvesAndSectionsOnlyWhenTheStoreGoes() {
        DynamicObject store = storeWithShelf("0001", 0);
        // One section is placed on the store's only shelf, so the delete can be checked for
        // sections as well.
        create("eafc_floor_config_base", "eafc_shelf_fid", load("eafc_shelf_config", null)[0].getPkValue());
        IFormView list = openList();
        // With the store delete op refused, shelves and sections must stay. Clearing DENIED_OPS in
        // finally lets the real delete below go through.
        Records.DENIED_OPS.add(STORE + ".delete");
        try {
            Host.selectRows(list, store.getPkValue());
            Host.clickItem(list, "delete");
        } finally {
            Records.clear();
        }
        assertNotNull(BusinessDataServiceHelper.loadSingle(store.getPkValue(), STORE));
        assertEquals(1, shelvesOf(store));
        assertEquals(1, load("eafc_floor_config_base", null).length);

        Host.selectRows(list, store.getPkValue());
        Host.clickItem(list, "delete");
        // Once the store delete succeeds, its shelf and section are gone too.
        assertEquals(0, shelvesOf(store));
        assertEquals(0, load("eafc_floor_config_base", null).length);
    }

    @Test
    void aStoreWithBoxesOnItsShelvesOpensReadOnlyAndIsNotDeleted() {
        DynamicObject used = storeWithShelf("0001", 3);
        IFormView list = openList();
        Host.selectRows(list, used.getPkValue());
        Host.clickItem(list, "view");
        // With 3 boxes on a shelf, view shows a tip and opens in VIEW status instead of EDIT.
        assertEquals(Collections.singletonList("该库房已上架档案盒，无法进行编辑"), Host.messages(list, "tip"));
        assertEquals(OperationStatus.VIEW, lastChild(list).getFormShowParameter().getStatus());

        Host.selectRows(list, used.getPkValue());
        Host.clickItem(list, "delete");
        // Index 1, because the view tip above is still the first message.
        assertEquals("库房中含有已上架盒子，不允许删除", Host.messages(list, "tip").get(1));
        assertNotNull(BusinessDataServiceHelper.loadSingle(used.getPkValue(), STORE));
        assertEquals(1, shelvesOf(used));
    }

    @Test
    void deleteNeedsASelectedStoreWithAreas() {
        DynamicObject bare = create(STORE, "number", "0001", "name", "Bare", "enable", "1");
        IFormView list = openList();
        // Delete with nothing selected gives the first tip. A selected store with no areas gives
        // the second, and the store is kept.
        Host.clickItem(list, "delete");
        Host.selectRows(list, bare.getPkValue());
        Host.clickItem(list, "delete");
        assertEquals(java.util.Arrays.asList("请选中数据", "找不到区域信息"), Host.messages(list, "tip"));
        assertNotNull(BusinessDataServiceHelper.loadSingle(bare.getPkValue(), STORE));
    }
}
