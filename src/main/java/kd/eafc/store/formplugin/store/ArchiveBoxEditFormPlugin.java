/*
 * Drives one box-creation session. On new data it prefills the box from the first passed record.
 * On save it cancels when there is nothing to put in, and after a successful save it moves every
 * passed record into the new box and closes the form. The records are reloaded from their ids at
 * each of these steps, so each step reads stored data rather than a copy held by the form.
 */
package kd.eafc.store.formplugin.store;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.constant.base.EafcBillConstant;
import kd.eafc.common.util.VolumeUtil;

/**
 * Box form (eafc_voucher_box_edit, a form of eafc_voucher_soft_box) opened by the scan lists with
 * method "new": the bills (baseBillIds, invoiceIds) or vouchers (voucherIds) passed to it go into
 * the new box when it is saved. ArchiveBoxSelectListPlugin does the same for a chosen box.
 */
public class ArchiveBoxEditFormPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        List<DynamicObject> records = loadRecords(this.getView().getFormShowParameter());
        // The new box takes the business, orgs and year of the first record, as the box list
        // and the chosen-box filter read them.
        if (!records.isEmpty()) {
            DynamicObject first = records.get(0);
            this.getModel().setValue("eafc_business", first.getDynamicObject("eafc_business"));
            this.getModel().setValue("eafc_arcorg", first.getDynamicObject("eafc_arcorg"));
            // The record's org field fills the box's eafc_org.
            this.getModel().setValue("eafc_org", first.getDynamicObject("org"));
            // Only base bills supply eafc_arc_year; with a voucher or invoice first, the year
            // stays empty.
            if ("eafc_base_bill".equals(first.getDataEntityType().getName())) {
                this.getModel().setValue("eafc_year", first.getDate("eafc_arc_year"));
            }
        }
    }

    /**
     * Checked before save, so a box with nothing to hold is never created; other operations pass
     * through.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The operate key is read from the FormOperate source of the event.
        if ("save".equals(((FormOperate) args.getSource()).getOperateKey())
                && loadRecords(this.getView().getFormShowParameter()).isEmpty()) {
            showNothingToPut(this.getView());
            args.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Runs only after the box was saved, because the records and relation rows need its
        // primary key.
        if ("save".equals(e.getOperateKey()) && e.getOperationResult().isSuccess()) {
            putIntoBox(this.getView(), this.getModel().getDataEntity().getPkValue());
            // The form closes even when putIntoBox found no records and returned false.
            this.getView().close();
        }
    }

    static void showNothingToPut(IFormView view) {
        view.showTipNotification(ResManager.loadKDString("没有需要装盒的数据", "ArchiveBoxEditFormPlugin_0", "eafc-store"));
    }

    /** The records the scan list passed: vouchers, or base bills and invoices. */
    static List<DynamicObject> loadRecords(FormShowParameter parameter) {
        List<DynamicObject> records = new ArrayList<>();
        // boxAddType voucher takes only voucherIds; any other value takes base bills then invoices
        // in that order, so with both passed the first record is a base bill.
        if ("voucher".equals(parameter.getCustomParam("boxAddType"))) {
            addRecords(records, parameter.getCustomParam("voucherIds"), "eafc_voucher");
        } else {
            addRecords(records, parameter.getCustomParam("baseBillIds"), "eafc_base_bill");
            addRecords(records, parameter.getCustomParam("invoiceIds"), "eafc_invoice");
        }
        return records;
    }

    private static void addRecords(List<DynamicObject> records, Object idList, String entity) {
        // The custom param must be a List of ids or null; anything else fails the cast.
        List<?> ids = (List<?>) idList;
        if (ids != null && !ids.isEmpty()) {
            records.addAll(Arrays.asList(BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(entity))));
        }
    }

    /**
     * Puts the passed records into the box: their box and box status, one eafc_bill_box row each
     * (numbered after the box's rows) and the box's file count; with isScan, their scan rows too.
     * Nothing to put shows a tip and returns false.
     */
    static boolean putIntoBox(IFormView view, Object boxId) {
        // This must be the view opened with the scan list's parameters, since the records and
        // isScan are read from them.
        FormShowParameter parameter = view.getFormShowParameter();
        List<DynamicObject> records = loadRecords(parameter);
        if (records.isEmpty()) {
            showNothingToPut(view);
            return false;
        }
        // boxId must name an existing eafc_voucher_soft_box; its number, name and business are
        // copied onto the records and relation rows.
        DynamicObject box = BusinessDataServiceHelper.loadSingle(boxId, "eafc_voucher_soft_box");
        String boxNum = box.getString("eafc_box_num");
        String boxing = EafcBillConstant.BoxStatus.VAR_3.getValue();
        // serial starts at the box's current eafc_bill_box row count. Example: 4 existing rows and
        // 3 records give serials 5, 6, 7, and eafc_billcount becomes 7.
        int serial = QueryServiceHelper.query("eafc_bill_box", "id", new QFilter("eafc_boxid", "=", boxId).toArray()).size();
        List<DynamicObject> relations = new ArrayList<>(records.size());
        List<Object> recordIds = new ArrayList<>(records.size());
        for (DynamicObject record : records) {
            record.set("eafc_box", boxId);
            record.set("eafc_box_no", boxNum);
            record.set("eafc_box_status", boxing);
            DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("eafc_bill_box");
            relation.set("eafc_boxid", boxId);
            relation.set("eafc_billid", record.getPkValue());
            relation.set("eafc_box_num", boxNum);
            relation.set("eafc_box_name", box.getString("eafc_box_name"));
            // The pre-increment makes numbering continue right after the existing rows.
            relation.set("eafc_box_serialno", ++serial);
            relation.set("eafc_business", box.getDynamicObject("eafc_business"));
            relation.set("fpy_box_user", RequestContext.get().getUserId());
            relation.set("fpy_box_date", new Date());
            relations.add(relation);
            recordIds.add(record.getPkValue());
        }
        // Records are written before their relation rows and before the box count.
        VolumeUtil.syncBaseBillData(records.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(relations.toArray(new DynamicObject[0]));
        // After the loop, serial equals the existing rows plus the new ones, so the count covers
        // the whole box.
        box.set("eafc_billcount", serial);
        SaveServiceHelper.update(box);
        // isScan must be Boolean true; a missing param or a string value skips the scan rows.
        if (Boolean.TRUE.equals(parameter.getCustomParam("isScan"))) {
            boolean voucher = "voucher".equals(parameter.getCustomParam("boxAddType"));
            // The two scan entities prefix their fields differently: eafc_ for scanned vouchers,
            // fpy_ for scanned bills.
            String prefix = voucher ? "eafc_" : "fpy_";
            // Scan rows are found by the record ids collected above, and only the three box fields
            // are loaded and changed before the update.
            DynamicObject[] scanRows = BusinessDataServiceHelper.load(voucher ? "eafc_scan_voucher_box" : "fpy_scan_bill",
                    prefix + "box," + prefix + "box_status," + prefix + "box_no",
                    new QFilter(voucher ? "eafc_voucher_id" : "fpy_bill_id", "in", recordIds).toArray());
            for (DynamicObject scanRow : scanRows) {
                scanRow.set(prefix + "box", boxId);
                scanRow.set(prefix + "box_status", boxing);
                scanRow.set(prefix + "box_no", boxNum);
            }
            SaveServiceHelper.update(scanRows);
        }
        return true;
    }
}
