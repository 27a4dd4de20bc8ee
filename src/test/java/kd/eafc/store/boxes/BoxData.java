/*
 * Builds the archive records the box tests work on, using the platform's data and save helpers.
 * Every helper goes through save, which turns alternating field/value arguments into a new dynamic
 * object and returns its primary key, or through load. box and billInBox create an unshelved box
 * and a bill plus its eafc_bill_box relation. section creates a shelf and section and moves boxes
 * onto them. categories builds a root archive type with four child rows. Calls depend on order:
 * billInBox loads the box to copy its number, so the box must be saved first.
 */
package kd.eafc.store.boxes;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.Store;

/** Builds the archive data the box tests work on, as the product's other modules would leave it. */
final class BoxData {
    private BoxData() {
    }

    /** Saves a new record of the entity with the given field/value pairs; returns its id. */
    static long save(String entity, Object... fieldValues) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        // Pairs are read two at a time, so an odd-length argument list throws at fieldValues[i +
        // 1], and each even slot must be a String. A field given twice keeps its last value;
        // callers rely on this to override defaults.
        for (int i = 0; i < fieldValues.length; i += 2) {
            object.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{object});
        // Relies on the save having assigned a Long primary key; the value is unboxed, so a
        // missing key would throw rather than return.
        return (Long) object.getPkValue();
    }

    static DynamicObject load(String entity, long id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    static long business(String number) {
        // The name is the number plus " business", e.g. "PZ" gives "PZ business". The print and
        // tree tests compare against that text.
        return save("eafc_business_type", "number", number, "name", number + " business");
    }

    /** A box of the business, not on a shelf. */
    static long box(long business, String number, Object... more) {
        // Status "2" and no shelf location make the box unshelved; creator and createtime are
        // fixed so printed dates can be asserted.
        Object[] fields = {"eafc_box_num", number, "eafc_business", business, "eafc_box_status", "2",
            "creator", Store.ADMIN_USER_ID, "createtime", "2024-03-15 10:00:00"};
        // more is appended after the defaults, so its pairs are set last and win; for example
        // eafc_daterange_s simply adds a field.
        return save("eafc_voucher_soft_box", concat(fields, more));
    }

    /** A base bill put in the box at the serial, with its box relation. */
    static long billInBox(long box, long business, int serial, Object... more) {
        // The box number is copied from the saved box rather than passed in. The same serial goes
        // on both the bill and the relation row.
        Object[] fields = {"eafc_box", box, "eafc_box_no", load("eafc_voucher_soft_box", box).getString("eafc_box_num"),
            "eafc_box_status", "2", "eafc_box_serialno", serial, "fpy_box_user", Store.ADMIN_USER_ID};
        long bill = save("eafc_base_bill", concat(fields, more));
        save("eafc_bill_box", "eafc_boxid", box, "eafc_billid", bill, "eafc_box_serialno", serial,
            "eafc_business", business, "fpy_box_user", Store.ADMIN_USER_ID);
        return bill;
    }

    /** The archive base record of a typed archive (voucher, bill, bank receipt): same id, with its files. */
    static void baseRecord(long id, int files) {
        DynamicObject base = BusinessDataServiceHelper.newDynamicObject("eafc_base_bill");
        // The id is set explicitly, so this base record shares the typed record's id instead of
        // getting a new one.
        base.set("id", id);
        for (int i = 0; i < files; i++) {
            // Each file is an entry named f0, f1, …; files = 0 leaves the entry collection empty.
            base.getDynamicObjectCollection("eafc_entryfile").addNew().set("eafc_filename", "f" + i);
        }
        SaveServiceHelper.save(new DynamicObject[]{base});
    }

    static Object[] concat(Object[] a, Object[] b) {
        // The result holds a's items, then b's; either array may be empty, but a null array
        // throws.
        Object[] all = new Object[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    /**
     * The category settings: archive type KJ with the categories PZ (by volume), HD and DY (by file) and the business
     * FP (by file, boxed alone); returns the business ids by number (KJ too).
     */
    static java.util.Map<String, Long> categories() {
        // LinkedHashMap keeps insertion order KJ, PZ, FP, HD, DY.
        java.util.Map<String, Long> ids = new java.util.LinkedHashMap<>();
        ids.put("KJ", business("KJ"));
        // The root row has pid "0"; its description is the title the tree shows for it.
        long kj = save("eafc_category_edit", "eafc_category", ids.get("KJ"), "eafc_category_type", "eafc_archive_type",
            "eafc_category_description", "会计档案", "eafc_category_code", "01", "pid", "0");
        // Columns are business number, category code, paper manage mode ("1" for PZ, "2" for the
        // rest) and the boxed-alone flag.
        String[][] rows = {{"PZ", "0101", "1", "false"}, {"FP", "0102", "2", "true"}, {"HD", "0103", "2", "false"},
            {"DY", "0104", "2", "false"}};
        for (String[] row : rows) {
            long business = business(row[0]);
            ids.put(row[0], business);
            // Children point at the root's row id as a string; only FP is typed as a business
            // type, the rest as categories.
            save("eafc_category_edit", "eafc_category", business,
                "eafc_category_type", "FP".equals(row[0]) ? "eafc_business_type" : "eafc_category",
                "eafc_category_code", row[1], "pid", String.valueOf(kj), "eafc_paper_manage_mode", row[2],
                "eafc_is_alone_box", row[3]);
        }
        return ids;
    }

    /** A shelf of the capacity with one section holding the given boxes on it (shelved as the shelving form does). */
    static long section(long arcOrg, int capacity, long... boxes) {
        // Used and idle counts are written from the arguments, not from the entries added below.
        // Capacity 10 with one box gives used 1 and idle 9.
        long shelf = save("eafc_shelf_config", "billno", "A柜01", "eafc_shelf_status", "1", "eafc_box_total", capacity,
            "eafc_box_used", boxes.length, "eafc_box_idle", capacity - boxes.length);
        long section = save("eafc_floor_config_base", "number", "01-01", "name", "01-01", "enable", "1", "eafc_shelf_fid", shelf,
            "eafc_box_total", capacity, "eafc_box_used", boxes.length, "eafc_box_idle", capacity - boxes.length);
        for (long box : boxes) {
            for (String entity : new String[]{"eafc_floor_config_base", "eafc_shelf_config"}) {
                // The holder is reloaded on every pass, so each save includes the entries added on
                // earlier passes.
                DynamicObject holder = load(entity, entity.equals("eafc_shelf_config") ? shelf : section);
                holder.getDynamicObjectCollection("eafc_entryentity").addNew().set("eafc_box_fid", box);
                SaveServiceHelper.save(new DynamicObject[]{holder});
            }
            DynamicObject boxObject = load("eafc_voucher_soft_box", box);
            // Status "1" and a section location are what turn the box from unshelved to shelved.
            boxObject.set("eafc_box_status", "1");
            boxObject.set("eafc_shelf_location_obj", section);
            SaveServiceHelper.save(new DynamicObject[]{boxObject});
        }
        return section;
    }
}
