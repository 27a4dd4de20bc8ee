/*
 * Exercises the fpy_storage_manage form and list that confirm storage-outs. bill builds a pending
 * record whose rows point at volumes in stock, with out flag "2". remark sets the ticked rows'
 * flag to "1", and cancel sets it back. On success, submit sends the bill out, keeps only the
 * flagged rows, marks their volumes "2" and creates a pending RK_ storage-in. The unflagged rows
 * move to a new pending follow-up record. Submit is refused, with the bill left at "1", when the
 * bill has no rows, no flagged row or an already-out row. It is also refused while a storage-in
 * under the same apply number is unreturned.
 */
package kd.eafc.store.formplugin.manage;

import static kd.eafc.store.formplugin.manage.StorageData.addRow;
import static kd.eafc.store.TestRecords.create;
import static kd.eafc.store.formplugin.manage.StorageData.reload;
import static kd.eafc.store.formplugin.manage.StorageData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Host;
import standin.Store;

/** O2: the storage-out confirmation (fpy_storage_manage, StorageManageFormPlugin and StorageManageListPlugin). */
class StorageManageTest {
    /**
     * Three volumes in stock ("1"), recreated before every test.
     */
    private DynamicObject[] volumes;

    @BeforeEach
    void clean() {
        Store.reset();
        volumes = new DynamicObject[3];
        for (int i = 0; i < volumes.length; i++) {
            volumes[i] = create("eafc_volume", "eafc_archivenum", "V" + i, "fpy_storage_status", "1");
        }
    }

    /** A pending storage-out record of volumes that must come back, with its rows unflagged. */
    private DynamicObject bill(String batchNo, DynamicObject... carriers) {
        // The apply number is "CKSQ_" plus the batch number, which is how the storage-in lookups
        // below find the bills this record creates.
        DynamicObject bill = create("fpy_storage_manage", "billno", batchNo, "fpy_batch_no", batchNo, "billstatus", "1",
                "fpy_apply_no", "CKSQ_" + batchNo, "fpy_store_type", "1", "fpy_carrier_type", "2", "fpy_manuscript", "1",
                "fpy_giveback", "1", "fpy_giveback_date", new Date(), "fpy_applicant", Store.ADMIN_USER_ID);
        for (DynamicObject carrier : carriers) {
            addRow(bill, "entryentity", "fpy_related_id", carrier.getPkValue(), "fpy_archivenum", carrier.get("eafc_archivenum"),
                    "fpy_storage_status", "1", "fpy_storage_out_flag", "2");
        }
        return save(bill);
    }

    private static DynamicObject[] storageIns(String applyNo) {
        // Loads only "id", so later reads of the header fields rely on load returning them anyway.
        return BusinessDataServiceHelper.load("fpy_storage_in", "id", new QFilter("fpy_apply_no", "=", applyNo).toArray());
    }

    private static IFormView list(String billstatus) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("fpy_storage_manage");
        parameter.setCustomParam("billstatus", billstatus);
        return Host.open(parameter);
    }

    @Test
    void submitConfirmsTheFlaggedRowsAndMovesTheOthersToAFollowUpBill() {
        DynamicObject bill = bill("CK_1", volumes);
        IFormView view = Host.openBill("fpy_storage_manage", bill.getPkValue());
        // Flags rows 0 and 1; row 2 (volume 2) stays unflagged.
        Host.selectEntryRows(view, "entryentity", 0, 1);
        Host.clickItem(view, "remark");
        assertEquals(Collections.singletonList("处理成功"), Host.messages(view, "success"));

        Host.clickItem(view, "submit");

        // Only the two flagged rows stay on the bill; volume 2 stays "1" and moves to the
        // follow-up record.
        DynamicObject out = reload(bill);
        assertEquals("2", out.get("billstatus"));
        assertEquals(2, out.getDynamicObjectCollection("entryentity").size());
        assertEquals(2, out.get("fpy_total_amount"));
        assertEquals(2, out.get("fpy_storage_out_amount"));
        assertNotNull(out.get("fpy_store_time"));
        assertEquals(Store.ADMIN_USER_ID, out.getLong("fpy_store_user.id"));
        assertEquals("2", out.getDynamicObjectCollection("entryentity").get(0).get("fpy_storage_status"));
        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
        assertEquals(Arrays.asList("2", "2", "1"), Arrays.asList(reload(volumes[0]).get("fpy_storage_status"),
                reload(volumes[1]).get("fpy_storage_status"), reload(volumes[2]).get("fpy_storage_status")));

        DynamicObject in = storageIns("CKSQ_CK_1")[0];
        assertEquals("1", in.get("billstatus"));
        assertTrue(in.getString("billno").startsWith("RK_"));
        assertEquals(2, in.getDynamicObjectCollection("entryentity").size());

        // The follow-up is found by its "CK_2" billno prefix. It starts pending with an out amount
        // of 0, and its carried row is already flagged "1".
        DynamicObject followUp = BusinessDataServiceHelper.loadSingle("fpy_storage_manage", "id",
                new QFilter("billno", "like", "CK_2%").toArray());
        assertEquals("1", followUp.get("billstatus"));
        assertEquals(followUp.get("billno"), followUp.get("fpy_batch_no"));
        assertEquals(0, followUp.get("fpy_storage_out_amount"));
        assertEquals(1, followUp.get("fpy_total_amount"));
        DynamicObject carried = followUp.getDynamicObjectCollection("entryentity").get(0);
        assertEquals(volumes[2].getPkValue(), carried.get("fpy_related_id"));
        assertEquals("1", carried.get("fpy_storage_out_flag"));
    }

    @Test
    void submitRefusesEmptyUnflaggedAlreadyOutAndUnreturnedBills() {
        // An empty bill gives an error on submit and a tip on remark with nothing selected.
        IFormView empty = Host.openBill("fpy_storage_manage", bill("CK_0").getPkValue());
        Host.clickItem(empty, "submit");
        Host.clickItem(empty, "remark");

        IFormView view = Host.openBill("fpy_storage_manage", bill("CK_1", volumes[0], volumes[1]).getPkValue());
        // This submit comes before any row is flagged, so it gives the mark-first error.
        Host.clickItem(view, "submit");
        Host.selectEntryRows(view, "entryentity", 0, 1);
        Host.clickItem(view, "remark");
        Host.selectEntryRows(view, "entryentity", 1);
        Host.clickItem(view, "cancel");
        assertEquals("1", view.getModel().getValue("fpy_storage_out_flag", 0));
        assertEquals("2", view.getModel().getValue("fpy_storage_out_flag", 1));

        // Another record took volume 0 out meanwhile: the row learns it and the submit stops.
        save(setStatus(volumes[0], "2"));
        Host.clickItem(view, "submit");
        assertEquals("2", reload((DynamicObject) view.getModel().getDataEntity()).getDynamicObjectCollection("entryentity")
                .get(0).get("fpy_storage_status"));

        IFormView unreturned = Host.openBill("fpy_storage_manage", bill("CK_2", volumes[2]).getPkValue());
        // A pending storage-in under CKSQ_CK_2 blocks this bill with the still-out error even
        // though its row is flagged.
        create("fpy_storage_in", "fpy_apply_no", "CKSQ_CK_2", "billstatus", "1");
        Host.selectEntryRows(unreturned, "entryentity", 0);
        Host.clickItem(unreturned, "remark");
        Host.clickItem(unreturned, "submit");

        assertEquals(Arrays.asList("出库明细不能为空"), Host.messages(empty, "error"));
        assertEquals(Arrays.asList("请选择需要处理的数据"), Host.messages(empty, "tip"));
        assertEquals(Arrays.asList("请先标记要出库的数据", "标记出库的明细数据，存在已出库的数据，请先确认归还或取消标记出库"),
                Host.messages(view, "error"));
        assertEquals(Arrays.asList("存在已出库中的实物，请确认归还后再进行确认出库"), Host.messages(unreturned, "error"));
        // None of the three refused bills left pending status.
        for (IFormView v : Arrays.asList(empty, view, unreturned)) {
            assertEquals("1", reload(v.getModel().getDataEntity()).get("billstatus"));
        }
    }

    @Test
    void aFollowUpRecordWaitsUntilItsApplicationsStorageInBillIsReturned() {
        // Only row 0 is flagged, so volume 1 goes to the follow-up record. Submitting the
        // follow-up stays refused while the storage-in from the first submit is pending, and
        // passes once the storage-in list submits it.
        IFormView view = Host.openBill("fpy_storage_manage", bill("CK_1", volumes[0], volumes[1]).getPkValue());
        Host.selectEntryRows(view, "entryentity", 0);
        Host.clickItem(view, "remark");
        Host.clickItem(view, "submit");
        IFormView followUp = Host.openBill("fpy_storage_manage", BusinessDataServiceHelper.loadSingle("fpy_storage_manage", "id",
                new QFilter("billno", "like", "CK_2%").toArray()).getPkValue());
        Host.clickItem(followUp, "submit");
        assertEquals(Arrays.asList("存在已出库中的实物，请确认归还后再进行确认出库"), Host.messages(followUp, "error"));
        assertEquals("1", reload(followUp.getModel().getDataEntity()).get("billstatus"));

        IFormView storageInList = Host.openList("fpy_storage_in");
        Host.selectRows(storageInList, storageIns("CKSQ_CK_1")[0].getPkValue());
        Host.clickItem(storageInList, "submit");
        Host.clickItem(followUp, "submit");
        assertEquals("2", reload(followUp.getModel().getDataEntity()).get("billstatus"));
    }

    /**
     * Reloads first so the change goes onto the stored copy; the caller must save the result.
     */
    private static DynamicObject setStatus(DynamicObject carrier, String status) {
        DynamicObject stored = reload(carrier);
        stored.set("fpy_storage_status", status);
        return stored;
    }

    @Test
    void batchSubmitSetsTheCheckedBillsOutAndReportsTheSkippedOnes() {
        DynamicObject good = bill("CK_1", volumes[0]);
        DynamicObject unreturned = bill("CK_2", volumes[1]);
        // A storage-in with billstatus "3" still blocks CK_2, just as the pending one does above.
        create("fpy_storage_in", "fpy_apply_no", "CKSQ_CK_2", "billstatus", "3");
        IFormView list = list(null);
        Host.selectRows(list, good.getPkValue(), unreturned.getPkValue());
        Host.clickItem(list, "tblbatchsubmit");

        // One skipped bill is reported as a tip ending in a comma. The good bill still goes out
        // and gets exactly one storage-in, and the skipped bill and its volume stay as they were.
        assertEquals(Collections.singletonList("批次号:CK_2存在已出库中的实物，请确认归还后再进行确认出库,"), Host.messages(list, "tip"));
        DynamicObject out = reload(good);
        assertEquals("2", out.get("billstatus"));
        assertEquals(1, out.get("fpy_storage_out_amount"));
        assertEquals(Store.ADMIN_USER_ID, out.getLong("fpy_store_user.id"));
        assertEquals("2", reload(volumes[0]).get("fpy_storage_status"));
        assertEquals(1, storageIns("CKSQ_CK_1").length);
        assertEquals("1", reload(unreturned).get("billstatus"));
        assertEquals("1", reload(volumes[1]).get("fpy_storage_status"));

        // Two skipped bills are listed in the result dialog; a clean batch says so.
        DynamicObject alreadyOut = bill("CK_3", volumes[2]);
        alreadyOut.getDynamicObjectCollection("entryentity").get(0).set("fpy_storage_status", "2");
        save(alreadyOut);
        // Refresh runs before the new bills can be selected in the list.
        Host.clickItem(list, "refresh");
        Host.selectRows(list, unreturned.getPkValue(), alreadyOut.getPkValue());
        Host.clickItem(list, "tblbatchsubmit");
        // With two skipped bills the reasons appear in a result dialog, one per line under a
        // heading: CK_2 for its unreturned storage-in, CK_3 for its already-out row.
        assertEquals(Collections.singletonList("出库确认: \n批次号:CK_2存在已出库中的实物，请确认归还后再进行确认出库\n"
                + "批次号:CK_3含有状态为已出库的明细数据，请先确认归还或取消标记出库"), Host.messages(list, "result"));

        DynamicObject clean = bill("CK_4", volumes[2]);
        Host.clickItem(list, "refresh");
        Host.selectRows(list, clean.getPkValue());
        Host.clickItem(list, "tblbatchsubmit");
        assertEquals(Collections.singletonList("出库确认成功"), Host.messages(list, "success"));
        Host.clickItem(list, "tblbatchsubmit");
        // The last click has no selection and adds a second tip; index 0 still holds the first
        // batch's tip.
        assertEquals("请选择一条数据", Host.messages(list, "tip").get(1));
    }

    @Test
    void batchSubmitLeavesABillTheSaveRejectsAsItWas() {
        DynamicObject good = bill("CK_1", volumes[0]);
        DynamicObject noApplicant = bill("CK_2", volumes[1]);
        // Without an applicant the save rejects CK_2. It keeps billstatus "1", its volume stays
        // "1", no storage-in is created, and the save's reason comes back as a tip, while the good
        // bill still goes out.
        noApplicant.set("fpy_applicant", null);
        IFormView list = list(null);
        Host.selectRows(list, good.getPkValue(), save(noApplicant).getPkValue());
        Host.clickItem(list, "tblbatchsubmit");
        assertEquals(Arrays.asList("2", "1"), Arrays.asList(reload(good).get("billstatus"), reload(noApplicant).get("billstatus")));
        assertEquals(Arrays.asList("2", "1"), Arrays.asList(reload(volumes[0]).get("fpy_storage_status"),
                reload(volumes[1]).get("fpy_storage_status")));
        assertEquals(0, storageIns("CKSQ_CK_2").length);
        assertEquals(Collections.singletonList("请填写“fpy_applicant”。,"), Host.messages(list, "tip"));
    }

    @Test
    void theListHidesButtonsByStatusOpensTheApplicationAndTellsItsOpenerItClosed() {
        DynamicObject apply = create("fpy_storage_out", "billno", "CKSQ_CK_1", "fpy_store_out_no", "CKSQ_CK_1");
        DynamicObject bill = bill("CK_1", volumes[0]);
        // Visibility is compared against null (never set) or false (hidden) for the lists filtered
        // to each status.
        FormView pending = (FormView) list("1");
        FormView out = (FormView) list("2");
        FormView voided = (FormView) list("3");
        assertEquals(false, pending.getVisible("tblinvalidview"));
        assertEquals(null, pending.getVisible("tblbatchsubmit"));
        for (String key : new String[]{"tblbatchsubmit", "tblinvalid", "tblinvalidview"}) {
            assertEquals(false, out.getVisible(key));
        }
        assertEquals(false, voided.getVisible("tblinvalid"));
        assertEquals(null, voided.getVisible("tblinvalidview"));

        // The apply-number hyperlink opens exactly one child, the fpy_storage_out record whose
        // fpy_store_out_no matches.
        Host.clickHyperlink(pending, bill.getPkValue(), "fpy_apply_no");
        List<FormView> children = Host.children(pending);
        assertEquals(1, children.size());
        assertEquals("fpy_storage_out", children.get(0).getFormShowParameter().getFormId());
        assertEquals(apply.getPkValue(), children.get(0).getModel().getDataEntity().getPkValue());
        assertEquals("CKSQ_CK_1", children.get(0).getModel().getValue("fpy_store_out_no"));

        Host.close(pending);
        // Closing a list returns "close" to its parent view, and closing one list leaves the other
        // lists open.
        assertEquals("close", Host.closedCallBacks(pending.getParentView()).get(0).getReturnData());
        assertFalse(Host.isClosed(out));
    }
}
