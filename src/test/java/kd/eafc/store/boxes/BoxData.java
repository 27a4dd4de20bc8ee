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
        for (int i = 0; i < fieldValues.length; i += 2) {
            object.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{object});
        return (Long) object.getPkValue();
    }

    static DynamicObject load(String entity, long id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    static long business(String number) {
        return save("eafc_business_type", "number", number, "name", number + " business");
    }

    /** A box of the business, not on a shelf. */
    static long box(long business, String number, Object... more) {
        Object[] fields = {"eafc_box_num", number, "eafc_business", business, "eafc_box_status", "2",
            "creator", Store.ADMIN_USER_ID, "createtime", "2024-03-15 10:00:00"};
        return save("eafc_voucher_soft_box", concat(fields, more));
    }

    /** A base bill put in the box at the serial, with its box relation. */
    static long billInBox(long box, long business, int serial, Object... more) {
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
        base.set("id", id);
        for (int i = 0; i < files; i++) {
            base.getDynamicObjectCollection("eafc_entryfile").addNew().set("eafc_filename", "f" + i);
        }
        SaveServiceHelper.save(new DynamicObject[]{base});
    }

    static Object[] concat(Object[] a, Object[] b) {
        Object[] all = new Object[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }
}
