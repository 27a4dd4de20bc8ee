/*
 * Drives the storage-out application bill fpy_storage_out through Host, which opens forms, sets
 * values, clicks items and records the child views and messages each page produces, against
 * records held in Store. Each test starts from a reset Store with one archive org and one box,
 * then builds volumes or base bills that point at that box. It opens a new bill and checks the
 * number the plugin assigns, the carrier list that "choice" opens, the grid rows filled from
 * picked carriers, the refusals on submit and save, and the views the archive-number hyperlink
 * opens. A view's children are read newest last, so the final element is taken as the view just
 * opened.
 */
package kd.eafc.store.formplugin.manage;

import static kd.eafc.store.TestRecords.create;
import static kd.eafc.store.formplugin.manage.StorageData.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Host;
import standin.Store;

/** O1: the storage-out application (fpy_storage_out, StorageOutApplyFormPlugin). */
class StorageOutApplyFormPluginTest {
    /**
     * Recreated before every test. Every volume and voucher row refers to box, which is why its
     * name and number show up in the grid rows.
     */
    private DynamicObject org;
    private DynamicObject box;

    @BeforeEach
    void clean() {
        // Clears records from earlier tests so that loads, counts and grid contents here see only
        // what this test creates.
        Store.reset();
        org = create("eafc_arc_org", "number", "A01", "name", "档案组织一");
        box = create("eafc_voucher_soft_box", "eafc_box_num", "H01", "eafc_box_name", "盒一");
    }

    /**
     * Builds a volume with file count 3 and storage status "1", linked to the shared box, and
     * creates a new business type record numbered by the given code. The later amount 3 and the
     * form type "TYPE_PZ" come from these values.
     */
    private DynamicObject volume(String archiveNum, String business) {
        return create("eafc_volume", "eafc_archivenum", archiveNum, "eafc_volume_name", "卷" + archiveNum, "eafc_filecount", 3,
                "eafc_box", id(box), "eafc_boxnumber", "H01", "fpy_storage_status", "1",
                "eafc_eafc_basedatafield", create("eafc_business_type", "number", business));
    }

    /** Sets the carrier type and org, clicks "choice" and returns the carrier list it opened. */
    private static FormView choose(IFormView apply, String carrierType, Object orgId) {
        // The carrier type is set before the org because "choice" checks them in that order, as
        // choiceNeedsTheCarrierTypeThenTheOrg shows.
        Host.setValue(apply, "fpy_carrier_type", carrierType);
        Host.setValue(apply, "eafc_arcorg", orgId);
        return choose(apply);
    }

    /**
     * Clicks "choice" without touching type or org, so the rows already on the grid stay and the
     * list is filtered against them.
     */
    private static FormView choose(IFormView apply) {
        Host.clickItem(apply, "choice");
        List<FormView> children = Host.children(apply);
        // The list opened by the click is the newest child.
        return children.get(children.size() - 1);
    }

    @Test
    void anApplicationIsNumberedFilledFromTheCarrierListAndSubmitted() {
        // Two volumes with different business codes. Only V1's code "PZ" is checked later, through
        // the archive-number link.
        DynamicObject v1 = volume("V1", "PZ");
        DynamicObject v2 = volume("V2", "BB");
        IFormView apply = Host.openBill("fpy_storage_out", null);
        String no = (String) apply.getModel().getValue("fpy_store_out_no");
        // The expected number is "CKSQ_", then today's date as eight yyyyMMdd digits, then four
        // sequence digits. The actual number is passed as the failure message.
        assertTrue(no.matches("CKSQ_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "\\d{4}"), no);
        assertEquals(no, apply.getModel().getValue("billno"));

        // Carrier type "2" opens the volume list eafc_volume, and the chosen org id travels as the
        // custom parameter NEW_FORM_FOCUS_ORG.
        FormView list = choose(apply, "2", id(org));
        ListShowParameter shown = (ListShowParameter) list.getFormShowParameter();
        assertEquals("eafc_volume", shown.getBillFormId());
        assertEquals("案卷列表", shown.getCaption());
        assertEquals(id(org), shown.getCustomParam("NEW_FORM_FOCUS_ORG"));
        // Picking fills the grid in the order the keys are passed, so row 0 is V1.
        Host.pick(list, v1.getPkValue(), v2.getPkValue());

        List<DynamicObject> rows = apply.getModel().getEntryEntity("entryentity");
        assertEquals(2, rows.size());
        DynamicObject row = rows.get(0);
        assertEquals(v1.getPkValue(), row.get("fpy_related_id"));
        assertEquals("V1", row.get("fpy_archivenum"));
        assertEquals("卷V1", row.get("fpy_volume_name"));
        // The amount is the volume's file count, 3. The box name comes from the box record that
        // eafc_box points to, and the box number from the volume's eafc_boxnumber.
        assertEquals(3, row.get("fpy_bill_amount"));
        assertEquals("盒一", row.get("fpy_box_name"));
        assertEquals("H01", row.get("fpy_box_no"));
        assertEquals("1", row.get("fpy_storage_status"));

        // The list offers only the carriers not on the grid yet.
        DynamicObject v3 = volume("V3", "ZB");
        // V3 is created after the pick. With V1 and V2 already on the grid, the reopened list must
        // show V3 alone.
        FormView again = choose(apply);
        assertEquals(Collections.singletonList(v3.getPkValue()),
                Host.rows(again).stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        // Closed without picking, so the grid keeps its two rows for the submits that follow.
        Host.close(again);

        // With give-back set to "1" the due date becomes required. The first submit must fail with
        // that error, and the unfiltered load must find no saved fpy_storage_out at all.
        Host.setValue(apply, "fpy_giveback", "1");
        Host.clickItem(apply, "submit");
        assertEquals(Collections.singletonList("选择需归还时，归还到期日期不能为空"), Host.messages(apply, "error"));
        assertTrue(BusinessDataServiceHelper.load("fpy_storage_out", "id", null).length == 0);

        // Once a due date is set, submit saves the bill with billstatus "B". The store amount
        // equals the grid's two rows, and the number given at opening is kept.
        Host.setValue(apply, "fpy_giveback_date", new Date());
        Host.clickItem(apply, "submit");
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(apply.getModel().getDataEntity().getPkValue(), "fpy_storage_out");
        assertEquals("B", saved.get("billstatus"));
        assertEquals(2, saved.get("fpy_store_amount"));
        assertEquals(no, saved.get("billno"));

        // The archive-number link of a volume row opens the volume view for that volume.
        Host.clickHyperlink(apply, "entryentity", "fpy_archivenum", 0);
        FormView volumeView = Host.children(apply).get(Host.children(apply).size() - 1);
        assertEquals("eafc_voucher_tree_dyform", volumeView.getFormShowParameter().getFormId());
        assertEquals("卷V1", volumeView.getFormShowParameter().getCaption());
        assertEquals("TYPE_PZ", volumeView.getFormShowParameter().getCustomParam("PARAMS_INPUT_FORMTYPE"));
        assertEquals(Collections.singletonList(v1.getPkValue()), volumeView.getFormShowParameter().getCustomParam("PARAMS_VOLUMEIDS"));
    }

    @Test
    void submitIsRefusedWhileAChosenVolumeIsStillOut() {
        DynamicObject v1 = volume("V1", "PZ");
        IFormView apply = Host.openBill("fpy_storage_out", null);
        Host.pick(choose(apply, "2", id(org)), v1.getPkValue());
        // Puts V1 in storage status "2" and saves it. It then records a storage-in with apply
        // number CKSQ_OLD and billstatus "1", and an older storage-out CKSQ_OLD whose row points
        // at V1, which is the combination the submit check reports.
        v1.set("fpy_storage_status", "2");
        kd.bos.servicehelper.operation.SaveServiceHelper.update(v1);
        create("fpy_storage_in", "fpy_apply_no", "CKSQ_OLD", "billstatus", "1");
        DynamicObject old = BusinessDataServiceHelper.newDynamicObject("fpy_storage_out");
        old.set("fpy_store_out_no", "CKSQ_OLD");
        old.getDynamicObjectCollection("entryentity").addNew().set("fpy_related_id", v1.getPkValue());
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{old});

        // Submit must show a message naming the pending number CKSQ_OLD and leave the bill unsaved
        // with id 0. A plain save afterwards still assigns an id, so the check applies to submit
        // only.
        Host.clickItem(apply, "submit");

        String shown = Host.messages(apply, "message").get(0);
        assertTrue(shown.startsWith("存在未入库文件，需确认文件入库后才可提交该申请，对应数据如下") && shown.contains("待入库单号:CKSQ_OLD"), shown);
        assertTrue(apply.getModel().getDataEntity().getLong("id") == 0L);
        Host.clickItem(apply, "save");
        assertTrue(apply.getModel().getDataEntity().getLong("id") != 0L);
    }

    @Test
    void eachNewApplicationTakesTheNextNumberOfTheDay() {
        String first = (String) Host.openBill("fpy_storage_out", null).getModel().getValue("billno");
        String second = (String) Host.openBill("fpy_storage_out", null).getModel().getValue("billno");
        // "CKSQ_" is 5 characters and the date 8, so the sequence starts at index 13. For example,
        // ...0007 followed by ...0008 parses to 7 and 8. Both bills must be opened on the same day
        // for this to hold.
        assertEquals(Long.parseLong(first.substring(13)) + 1, Long.parseLong(second.substring(13)));
    }

    @Test
    void choiceNeedsTheCarrierTypeThenTheOrg() {
        IFormView apply = Host.openBill("fpy_storage_out", null);
        // The first click, with nothing set, yields the carrier-type tip. The second, with only
        // the type set, yields the org tip. Neither click opens a child view.
        Host.clickItem(apply, "choice");
        Host.setValue(apply, "fpy_carrier_type", "2");
        Host.clickItem(apply, "choice");
        assertEquals(java.util.Arrays.asList("请先选择载体形态", "请先选择归档组织"), Host.messages(apply, "tip"));
        assertTrue(Host.children(apply).isEmpty());
    }

    @Test
    void saveRefusesAnEmptyDetailAndTypeOrOrgChangesClearTheRows() {
        IFormView apply = Host.openBill("fpy_storage_out", null);
        // A bill with an empty detail grid is refused on save with a single error.
        Host.clickItem(apply, "save");
        assertEquals(Collections.singletonList("请选择出库明细"), Host.messages(apply, "error"));

        DynamicObject v1 = volume("V1", "PZ");
        Host.pick(choose(apply, "2", id(org)), v1.getPkValue());
        assertEquals(1, apply.getModel().getEntryRowCount("entryentity"));
        // Switching to a different org, A02, empties the grid.
        Host.setValue(apply, "eafc_arcorg", create("eafc_arc_org", "number", "A02").getPkValue());
        assertEquals(0, apply.getModel().getEntryRowCount("entryentity"));

        DynamicObject v2 = volume("V2", "PZ");
        // The grid is refilled and the carrier type is then changed to "3", which empties it
        // again.
        Host.pick(choose(apply, "2", id(org)), v2.getPkValue());
        Host.setValue(apply, "fpy_carrier_type", "3");
        assertEquals(0, apply.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void aFileRowOpensTheVoucherViewForVouchersAndTheFileViewOtherwise() {
        // The voucher is a base bill of business "PZ" placed in the shared box. The file has
        // business "HT" and no box.
        DynamicObject voucher = create("eafc_base_bill", "eafc_archivenum", "F1", "eafc_file_sign", "记-1", "eafc_box", id(box),
                "eafc_box_no", "H01", "eafc_business", create("eafc_business_type", "number", "PZ"));
        DynamicObject file = create("eafc_base_bill", "eafc_archivenum", "F2", "eafc_file_sign", "合同",
                "eafc_business", create("eafc_business_type", "number", "HT"));
        IFormView apply = Host.openBill("fpy_storage_out", null);
        // Carrier type "3" lists base bills. Row 0 takes the voucher's file sign and the box name
        // and number through its box.
        Host.pick(choose(apply, "3", id(org)), voucher.getPkValue(), file.getPkValue());

        DynamicObject row = apply.getModel().getEntryEntity("entryentity").get(0);
        assertEquals("记-1", row.get("fpy_file_sign"));
        assertEquals("盒一", row.get("fpy_box_name"));
        assertEquals("H01", row.get("fpy_box_no"));

        // Two links open two children, the voucher's before the file's. The business "PZ" opens
        // eafc_voucher_view with the id as a string. Any other business opens
        // eafc_single_file_view with the raw id as baseBillId.
        Host.clickHyperlink(apply, "entryentity", "fpy_archivenum", 0);
        Host.clickHyperlink(apply, "entryentity", "fpy_archivenum", 1);
        List<FormView> children = Host.children(apply);
        FormView voucherView = children.get(children.size() - 2);
        FormView fileView = children.get(children.size() - 1);
        assertEquals("eafc_voucher_view", voucherView.getFormShowParameter().getFormId());
        assertEquals(String.valueOf(voucher.getPkValue()), voucherView.getFormShowParameter().getCustomParam("voucherId"));
        assertEquals("eafc_single_file_view", fileView.getFormShowParameter().getFormId());
        assertEquals("查看详情", fileView.getFormShowParameter().getCaption());
        assertEquals(file.getPkValue(), fileView.getFormShowParameter().getCustomParam("baseBillId"));
    }
}
