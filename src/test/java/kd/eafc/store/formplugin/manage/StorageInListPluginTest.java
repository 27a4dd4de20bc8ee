/*
 * Opens the fpy_storage_in list through Host, optionally filtered by a billstatus custom
 * parameter, and drives its toolbar and hyperlinks. clean resets Store and builds one volume
 * marked out ("2") plus one pending storage-in whose single row points at that volume. The tests
 * check four things. fpy_confirm stores the bill and sets the carrier back to "1". fpy_recall
 * opens a prefilled notice, based on the storage-in or on the borrow record. fpy_recall_notice
 * lists the notices of the apply number. Button visibility depends on the status filter.
 */
package kd.eafc.store.formplugin.manage;

import static kd.eafc.store.formplugin.manage.StorageData.addRow;
import static kd.eafc.store.TestRecords.create;
import static kd.eafc.store.formplugin.manage.StorageData.reload;
import static kd.eafc.store.formplugin.manage.StorageData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import standin.Host;
import standin.Store;

/** O3: the storage-in list (fpy_storage_in, StorageInListPlugin). */
class StorageInListPluginTest {
    /**
     * Shared with storageIn as the carrier of every bill, so confirming any bill moves this
     * volume.
     */
    private DynamicObject volume;
    private DynamicObject in;

    @BeforeEach
    void clean() {
        Store.reset();
        volume = create("eafc_volume", "eafc_archivenum", "V1", "fpy_storage_status", "2");
        in = storageIn("CKSQ_1", volume);
    }

    /** A storage-in bill waiting for the carrier of an application to come back (due on 2020-01-01). */
    static DynamicObject storageIn(String applyNo, DynamicObject carrier) {
        // The bill starts pending with fpy_recall_status "1", type "1" and a past due date, which
        // is what gives the recall content its overdue clause.
        DynamicObject bill = create("fpy_storage_in", "billno", "RK_" + applyNo, "billstatus", "1", "fpy_apply_no", applyNo,
                "fpy_store_type", "1", "fpy_carrier_type", "2", "fpy_giveback", "1", "fpy_giveback_date", "2020-01-01",
                "fpy_applicant", Store.ADMIN_USER_ID, "fpy_recall_status", "1");
        // The row is flagged for storage-in while its status is still out; confirming turns it to
        // "1".
        addRow(bill, "entryentity", "fpy_related_id", carrier.getPkValue(), "fpy_storage_status", "2", "fpy_storage_in_flag", "1");
        return save(bill);
    }

    private static FormView list(String billstatus) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("fpy_storage_in");
        parameter.setCustomParam("billstatus", billstatus);
        return (FormView) Host.open(parameter);
    }

    private static FormView last(IFormView view) {
        List<FormView> children = Host.children(view);
        return children.get(children.size() - 1);
    }

    @Test
    void submitStoresTheBillAndItsCarriersAndRecallOpensAPrefilledNotice() {
        // With a null billstatus the list is unfiltered, which leaves both fpy_confirm and
        // fpy_recall usable.
        FormView list = list(null);
        Host.selectRows(list, in.getPkValue());
        Host.clickItem(list, "fpy_confirm");

        DynamicObject stored = reload(in);
        assertEquals("2", stored.get("billstatus"));
        assertEquals("1", stored.getDynamicObjectCollection("entryentity").get(0).get("fpy_storage_status"));
        // Both counts are 1 because the bill has a single row, and it was stored.
        assertEquals(1, stored.get("fpy_total_amount"));
        assertEquals(1, stored.get("fpy_storage_in_amount"));
        assertEquals(Store.ADMIN_USER_ID, stored.getLong("fpy_store_user.id"));
        assertEquals("1", reload(volume).get("fpy_storage_status"));

        Host.selectRows(list, in.getPkValue());
        Host.clickItem(list, "fpy_recall");
        FormView notice = last(list);
        assertEquals("fpy_message_notice", notice.getFormShowParameter().getFormId());
        assertEquals("2020-01-01", notice.getFormShowParameter().getCustomParam("givebackDate"));
        assertEquals("申请单CKSQ_1实物档案归还通知", notice.getModel().getValue("fpy_notice_title"));
        assertEquals("您好，申请单：CKSQ_1的实物档案归还到期时间为：2020-01-01，当前已逾期，请及时将相关实物档案归还库房！",
                notice.getModel().getValue("fpy_notice_content"));
        // For store type "1" the notice's related id is the storage-in bill itself; row 0 is the
        // applicant with phone, mail and user id filled in.
        assertEquals(in.getPkValue(), notice.getModel().getValue("fpy_related_id"));
        DynamicObject recipient = notice.getModel().getEntryRowEntity("entryentity", 0);
        assertEquals(Arrays.asList("Administrator", "13800000000", "admin@localhost", Store.ADMIN_USER_ID),
                Arrays.asList(recipient.get("fpy_recipient"), recipient.get("fpy_phone"), recipient.get("fpy_email"),
                        recipient.getLong("fpy_recipient_select.id")));

        Host.close(notice);
        // Closing the notice fires the list's callback with action "msgNew".
        assertEquals("msgNew", Host.closedCallBacks(list).get(0).getActionId());
    }

    @Test
    void recallOfABorrowBillOpensANoticeOfItsBorrowLedgerRecord() {
        DynamicObject borrow = create("fpy_borrow_manage", "eafc_borrow_no", "JY_1");
        addRow(borrow, "eafc_borrow_entryentity", "eafc_borrowuser", "甲", "eafc_borrowemail", "jia@corp");
        save(borrow);
        DynamicObject bill = storageIn("JY_1", volume);
        // Switching to type "4" after create makes the recall relate the notice to the borrow
        // record with the same borrow number.
        bill.set("fpy_store_type", "4");
        FormView list = list(null);
        Host.selectRows(list, save(bill).getPkValue());
        Host.clickItem(list, "fpy_recall");

        FormView notice = last(list);
        assertEquals(borrow.getPkValue(), notice.getModel().getValue("fpy_related_id"));
        // The borrow's rows come first as recipients, followed by the applicant.
        assertEquals(Arrays.asList("甲", "Administrator"), Arrays.asList(notice.getModel().getValue("fpy_recipient", 0),
                notice.getModel().getValue("fpy_recipient", 1)));
    }

    @Test
    void theSentNoticesAndTheApplicationOpenFromTheBill() {
        create("fpy_message_notice", "fpy_apply_no", "CKSQ_1", "fpy_notice_title", "a");
        create("fpy_message_notice", "fpy_apply_no", "CKSQ_2", "fpy_notice_title", "b");
        DynamicObject apply = create("fpy_storage_out", "billno", "CKSQ_1", "fpy_store_out_no", "CKSQ_1");
        FormView list = list(null);
        Host.selectRows(list, in.getPkValue());
        // The listing filters notices by the selected bill's apply number, so only "a" is shown.
        Host.clickItem(list, "fpy_recall_notice");
        FormView notices = last(list);
        assertEquals(Collections.singletonList("a"),
                Host.rows(notices).stream().map(row -> row.get("fpy_notice_title")).collect(Collectors.toList()));

        // The apply-number hyperlink opens the fpy_storage_out record whose billno matches.
        Host.clickHyperlink(list, in.getPkValue(), "fpy_apply_no");
        assertEquals(apply.getPkValue(), last(list).getModel().getDataEntity().getPkValue());
        assertEquals("fpy_storage_out", last(list).getFormShowParameter().getFormId());
    }

    @Test
    void recallNeedsExactlyOneRowAndButtonsFollowTheStatus() {
        DynamicObject other = storageIn("CKSQ_2", volume);
        FormView list = list(null);
        // Recall with nothing selected and the listing with two rows selected each give a tip and
        // open no child view.
        Host.clickItem(list, "fpy_recall");
        Host.selectRows(list, in.getPkValue(), other.getPkValue());
        Host.clickItem(list, "fpy_recall_notice");
        assertEquals(Arrays.asList("请先选择数据！", "只能选择一条数据！"), Host.messages(list, "tip"));
        assertTrue(Host.children(list).isEmpty());

        // null means the plugin never set the button's visibility, and false means it hid it.
        // Status "1" hides only recall, status "2" hides recall and confirm, and the unfiltered
        // list touches neither.
        assertEquals(false, list("1").getVisible("fpy_recall"));
        assertNull(list("1").getVisible("fpy_confirm"));
        assertEquals(false, list("2").getVisible("fpy_recall"));
        assertEquals(false, list("2").getVisible("fpy_confirm"));
        assertNull(list(null).getVisible("fpy_recall"));
    }
}
