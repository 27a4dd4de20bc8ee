/*
 * Creates linked records for tests: an org, a store whose areas are entry rows, shelves that point
 * at an area id, sections that point at a shelf id and carry box counts, and boxes tied to an org.
 * Each builder returns the new primary key, except store, which returns the record itself so that
 * areaId can read its area row ids. Tests chain them from store to area id to shelf to section.
 */
package kd.eafc.store.trees;

import static kd.eafc.store.TestRecords.create;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.Store;

/** Builds stores, areas, shelves, sections and boxes in the stand-in store, as the store wizard saves them. */
final class StoreData {
    private StoreData() {
    }

    static long arcOrg(String name) {
        return (Long) create("eafc_arc_org", "number", name, "name", name).getPkValue();
    }

    /** A store with strategy "2" (per org) related to the org, with one area row per name. */
    static DynamicObject store(String name, long arcOrgId, String... areaNames) {
        // The store is built and saved through SaveServiceHelper so that its area entry rows are
        // saved with the store and areaId can read their primary keys afterwards.
        DynamicObject store = BusinessDataServiceHelper.newDynamicObject("eafc_store_config_base");
        store.set("number", name);
        store.set("name", name);
        store.set("enable", "1");
        store.set("fpy_arctrlstrategy", "2");
        for (String areaName : areaNames) {
            store.getDynamicObjectCollection("eafc_entryentity").addNew().set("eafc_area_name", areaName);
        }
        SaveServiceHelper.save(new DynamicObject[]{store});
        // The relation row ties the store's primary key to the org, and the org-limited trees in
        // the tests follow it.
        create("fpy_rel_arcorgdata", "fpy_formid", "eafc_store_config_base", "fpy_data_pk", store.getPkValue(), "fpy_arcorg_pk", arcOrgId);
        return store;
    }

    static long areaId(DynamicObject store, int index) {
        // index follows the order of the areaNames passed to store.
        return (Long) store.getDynamicObjectCollection("eafc_entryentity").get(index).getPkValue();
    }

    static long shelf(long areaId, String name, int total) {
        // A shelf starts with all places idle, so idle equals total.
        return (Long) create("eafc_shelf_config", "billno", name, "eafc_shelf_name", name, "eafc_shelf_status", "1",
                "eafc_area_fid", areaId, "eafc_box_total", total, "eafc_box_idle", total).getPkValue();
    }

    static long section(long shelfId, String number, int total, int used) {
        // idle is derived as total - used; for example, 10 and 8 give 2. Creator and modifier are
        // set to the admin user.
        return (Long) create("eafc_floor_config_base", "number", number, "name", number, "enable", "1", "eafc_shelf_fid", shelfId,
                "eafc_box_total", total, "eafc_box_used", used, "eafc_box_idle", total - used,
                "creator", Store.ADMIN_USER_ID, "modifier", Store.ADMIN_USER_ID).getPkValue();
    }

    static long box(String number, long arcOrgId) {
        // Boxes start with status "2", which the shelving tests expect to become "1".
        return (Long) create("eafc_voucher_soft_box", "eafc_box_num", number, "eafc_box_name", "Box " + number,
                "eafc_arcorg", arcOrgId, "eafc_box_status", "2").getPkValue();
    }

    static DynamicObject load(String entity, Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, entity);
    }
}
