/*
 * Drives the fpy_message_notice form through Host the way a user would. recall and open supply the
 * custom parameters of a storage-in recall and show the bill in add-new mode. send ticks entry
 * rows, clicks submit, and answers the captcha dialog that submit opens as the newest child view.
 * Each test first calls Store.reset() and Outbox.clear(). It then checks what reached Outbox
 * (EMAILS for channel "1", MESSAGES for channel "2"), the notice's stored billstatus, the status
 * written back on the related storage-in or borrow record, and the messages the view showed.
 */
package kd.eafc.store.formplugin;

import static kd.eafc.store.TestRecords.create;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.message.api.EmailInfo;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.Host;
import standin.Outbox;
import standin.Store;

/** O4: the notice (fpy_message_notice, MessageNoticeFormPlugin) and its captcha confirmation. */
class MessageNoticeFormPluginTest {
    /**
     * The storage-in bill that recall points the notice at; it is created with fpy_recall_status
     * "1" so the first test can see the successful send move it to "2".
     */
    private DynamicObject storageIn;

    /**
     * Runs before every test so that EMAILS.size(), MESSAGES.isEmpty() and the index-0 lookups
     * only count what the current test sent.
     */
    @BeforeEach
    void clean() {
        Store.reset();
        Outbox.clear();
        // create takes alternating field names and values, here a pending bill ("billstatus" "1")
        // under apply number CKSQ_1.
        storageIn = create("fpy_storage_in", "fpy_apply_no", "CKSQ_1", "billstatus", "1", "fpy_recall_status", "1");
    }

    /** Opens a new notice as the storage-in list's recall item does. */
    private IFormView recall(Object applicantId) {
        // pkValue names the record whose status the send writes back. applicantId becomes the
        // recipient of row 0: a send with only row 0 ticked reaches Store.ADMIN_USER_ID. The
        // listing test passes null because it never sends.
        Map<String, Object> params = new HashMap<>();
        params.put("applyNo", "CKSQ_1");
        params.put("storeType", "1");
        params.put("givebackDate", "2099-12-31");
        params.put("pkValue", storageIn.getPkValue());
        params.put("applicantId", applicantId);
        return open(params);
    }

    private static IFormView open(Map<String, Object> params) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("fpy_message_notice");
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCustomParams(params);
        return Host.open(parameter);
    }

    /**
     * Child views are kept newest last, so this returns whatever the latest click opened; with no
     * children, get(-1) throws IndexOutOfBoundsException.
     */
    private static FormView last(IFormView view) {
        List<FormView> children = Host.children(view);
        return children.get(children.size() - 1);
    }

    /** Submits the notice with these rows ticked and answers the captcha with the code it shows. */
    private static void send(IFormView notice, int... rows) {
        // Row indexes are zero-based: the applicant's row is 0, and rows added with
        // createNewEntryRow follow it.
        Host.selectEntryRows(notice, "entryentity", rows);
        Host.clickItem(notice, "submit");
        FormView captcha = last(notice);
        // Fails here when submit refused the notice, because then the latest child is not the
        // captcha dialog (or there is none and last throws).
        assertEquals("eafc_verifycode_confirm", captcha.getFormShowParameter().getFormId());
        // Copying the cached code into imagecode makes btnok accept it, and only that confirmation
        // lets the notice go out.
        Host.setValue(captcha, "imagecode", captcha.getPageCache().get("captcha"));
        Host.click(captcha, "btnok");
    }

    private static DynamicObject stored(IFormView notice) {
        // Reloads by the notice's pk so that billstatus is read from storage, not from the open
        // model.
        return BusinessDataServiceHelper.loadSingle(notice.getModel().getDataEntity().getPkValue(), "fpy_message_notice");
    }

    @Test
    void aRecallNoticeGoesOutByMailAfterTheCaptchaAndMarksTheStorageIn() {
        DynamicObject dept = create("bos_org", "number", "D1", "name", "财务部");
        DynamicObject user = create("bos_user", "number", "u1", "name", "张三", "phone", "139", "email", "zs@corp", "dept", dept);
        IFormView notice = recall(Store.ADMIN_USER_ID);
        // The content is built from the applyNo and givebackDate parameters passed by recall.
        assertEquals("您好，申请单：CKSQ_1的实物档案归还到期时间为：2099-12-31，请及时将相关实物档案归还库房！",
                notice.getModel().getValue("fpy_notice_content"));

        // A second recipient picked with the user selector of the recipient field's button.
        int row = notice.getModel().createNewEntryRow("entryentity");
        Host.click(notice, "fpy_recipient");
        assertEquals(1, ((BasedataEdit) notice.getControl("fpy_recipient_select")).getSelectorOpened());
        Host.setValue(notice, "fpy_recipient_select", user.getPkValue(), row);
        DynamicObject picked = notice.getModel().getEntryRowEntity("entryentity", row);
        assertEquals(Arrays.asList("张三", "139", "zs@corp", "财务部"), Arrays.asList(picked.get("fpy_recipient"),
                picked.get("fpy_phone"), picked.get("fpy_email"), picked.get("eafc_borrowdept")));

        Host.setValue(notice, "fpy_notice_channel", "1");
        // With channel "1" and rows 0 and 1 ticked, one mail goes out whose receivers are both
        // addresses in row order.
        send(notice, 0, 1);

        assertEquals(1, Outbox.EMAILS.size());
        EmailInfo mail = Outbox.EMAILS.get(0);
        assertEquals(Arrays.asList("admin@localhost", "zs@corp"), mail.getReceiver());
        assertEquals("申请单CKSQ_1实物档案归还通知", mail.getTitle());
        assertEquals("HTML", mail.getContentMimeType());
        // A confirmed send sets the notice to billstatus "2" and the storage-in's
        // fpy_recall_status to "2".
        assertEquals("2", stored(notice).get("billstatus"));
        assertEquals("2", BusinessDataServiceHelper.loadSingle(storageIn.getPkValue(), "fpy_storage_in").get("fpy_recall_status"));
        assertEquals(Collections.singletonList("发送成功。"), Host.messages(notice, "success"));
    }

    @Test
    void aSystemMessageGoesToThePickedUsers() {
        IFormView notice = recall(Store.ADMIN_USER_ID);
        Host.setValue(notice, "fpy_notice_channel", "2");
        send(notice, 0);
        assertEquals(1, Outbox.MESSAGES.size());
        // Channel "2" sends one system message addressed to the user ids of the ticked rows, and
        // no mail.
        assertEquals(Collections.singletonList(Store.ADMIN_USER_ID), Outbox.MESSAGES.get(0).getUserIds());
        assertEquals("电子档案云消息", Outbox.MESSAGES.get(0).getSenderName());
        assertTrue(Outbox.EMAILS.isEmpty());
        assertEquals("2", stored(notice).get("billstatus"));
    }

    @Test
    void onlyTheTickedRecipientsGetTheMailOrTheMessage() {
        DynamicObject user = create("bos_user", "number", "u1", "name", "张三", "email", "zs@corp");
        // Each pass ticks only the added row and sends exactly one item. So EMAILS index 0 comes
        // from the "1" pass and MESSAGES index 0 from the "2" pass, and neither contains the
        // unticked applicant.
        for (String channel : new String[]{"1", "2"}) {
            IFormView notice = recall(Store.ADMIN_USER_ID);
            int row = notice.getModel().createNewEntryRow("entryentity");
            Host.setValue(notice, "fpy_recipient_select", user.getPkValue(), row);
            Host.setValue(notice, "fpy_notice_channel", channel);
            send(notice, row);
        }
        assertEquals(Collections.singletonList("zs@corp"), Outbox.EMAILS.get(0).getReceiver());
        assertEquals(Collections.singletonList(user.getPkValue()), Outbox.MESSAGES.get(0).getUserIds());
    }

    @Test
    void aClearedRecipientGetsNothingAndTheSendIsNotReportedAsDone() {
        IFormView notice = recall(Store.ADMIN_USER_ID);
        // Row 0 is ticked but its user is cleared, so channel "2" has no addressee: nothing is
        // sent, no success is shown and one error is shown.
        Host.setValue(notice, "fpy_recipient_select", null, 0);
        Host.setValue(notice, "fpy_notice_channel", "2");
        send(notice, 0);
        assertTrue(Outbox.MESSAGES.isEmpty());
        assertTrue(Host.messages(notice, "success").isEmpty());
        assertEquals(Collections.singletonList("发送失败。"), Host.messages(notice, "error"));
    }

    @Test
    void aReturnReminderReopenedFromTheListMarksTheBorrowsRecallStatus() {
        DynamicObject borrow = create("fpy_borrow_manage", "eafc_borrow_no", "JY_1");
        create("fpy_storage_in", "fpy_apply_no", "JY_1", "fpy_store_type", "4", "fpy_giveback_date", new Date());
        Map<String, Object> params = new HashMap<>();
        params.put("applyNo", "JY_1");
        params.put("storeType", "4");
        params.put("givebackDate", "2099-12-31");
        params.put("pkValue", borrow.getPkValue());
        params.put("applicantId", Store.ADMIN_USER_ID);
        // storeType "4" with the borrow's pk makes the borrow record the one written back. The
        // draft is saved and then reopened by pk through openBill, and the send goes from that
        // reopened bill.
        IFormView draft = open(params);
        Host.setValue(draft, "fpy_notice_channel", "2");
        Host.clickItem(draft, "save");
        send(Host.openBill("fpy_message_notice", draft.getModel().getDataEntity().getPkValue()), 0);
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(borrow.getPkValue(), "fpy_borrow_manage");
        // The send sets the borrow's fpy_recall_status to "2" and leaves fpy_notice_status empty.
        assertEquals(Arrays.asList("2", ""), Arrays.asList(stored.get("fpy_recall_status"), stored.get("fpy_notice_status")));
    }

    @Test
    void submitNeedsATickedRowDistinctMailsAndAtLeastOneMail() {
        IFormView notice = recall(Store.ADMIN_USER_ID);
        Host.setValue(notice, "fpy_notice_channel", "1");
        // Three submits are refused in turn: the first with no row ticked gives a tip, and none of
        // the three opens a child view.
        Host.clickItem(notice, "submit");
        int twin = notice.getModel().createNewEntryRow("entryentity");
        // The twin row copies row 0's mail, so ticking both triggers the duplicate-mail error.
        Host.setValue(notice, "fpy_email", "admin@localhost", twin);
        Host.selectEntryRows(notice, "entryentity", 0, twin);
        Host.clickItem(notice, "submit");
        Host.setValue(notice, "fpy_email", "", twin);
        // With its mail blanked and a name set, the twin alone gives the error that every ticked
        // mail is empty.
        Host.setValue(notice, "fpy_recipient", "李四", twin);
        Host.selectEntryRows(notice, "entryentity", twin);
        Host.clickItem(notice, "submit");
        assertEquals(Collections.singletonList("请先勾选需要发送邮件的接收人！"), Host.messages(notice, "tip"));
        assertEquals(Arrays.asList("接收人邮箱（admin@localhost） 存在重复。", "所有勾选接收人的邮箱均为空，无法发送邮件！"),
                Host.messages(notice, "error"));
        assertTrue(Host.children(notice).isEmpty());

        // Blank mails among others are skipped with a tip, and the rest is sent.
        send(notice, 0, twin);
        assertEquals("【李四】邮箱为空，已为您自动跳过！", Host.messages(notice, "tip").get(1));
        assertEquals(Collections.singletonList("admin@localhost"), Outbox.EMAILS.get(0).getReceiver());
    }

    @Test
    void aBorrowNoticeCopiesTheBorrowersAndMailsEachTheirKey() {
        DynamicObject borrow = BusinessDataServiceHelper.newDynamicObject("fpy_borrow_manage");
        borrow.set("eafc_borrow_no", "JY_1");
        borrow.set("fpy_isborrowlimit", true);
        for (String name : new String[]{"甲", "乙"}) {
            // Each borrower's row goes into the borrow's entry collection before the single save.
            DynamicObject row = borrow.getDynamicObjectCollection("eafc_borrow_entryentity").addNew();
            row.set("eafc_borrowuser", name);
            row.set("eafc_borrowemail", name + "@corp");
            // "13" + name.length() gives "131" for these one-character names, which is the account
            // that ends each mail.
            row.set("eafc_borrowphone", "13" + name.length());
            row.set("fpy_login_pass", "key-" + name);
        }
        SaveServiceHelper.save(new DynamicObject[]{borrow});
        create("eafc_aruse_borrow_apply", "billno", "JY_1", "eafc_borrow_no", "JY_1", "eafc_borrow_type", "2");
        Map<String, Object> params = new HashMap<>();
        params.put("applyNo", "JY_1");
        params.put("storeType", "4");
        params.put("pkValue", borrow.getPkValue());
        // Opened without givebackDate and applicantId, the notice copies the two borrower rows as
        // recipients, and its channel combo offers only "1".
        IFormView notice = open(params);

        assertEquals("档案借阅", notice.getModel().getValue("fpy_notice_title"));
        assertEquals("您的借阅单号：JY_1已申请通过，请登录邮箱或到借阅管理中查看链接地址。申请中的实物档案请到库房中领取并作出库确认！",
                notice.getModel().getValue("fpy_notice_content"));
        assertEquals(2, notice.getModel().getEntryRowCount("entryentity"));
        assertEquals(Collections.singletonList("1"), ((ComboEdit) notice.getControl("fpy_notice_channel")).getComboItems()
                .stream().map(item -> item.getValue()).collect(Collectors.toList()));

        Host.setValue(notice, "fpy_notice_channel", "1");
        // Two ticked rows give two separate mails, one per borrower. Each mail ends with that
        // row's key and phone, and the borrow's fpy_notice_status becomes "2".
        send(notice, 0, 1);
        assertEquals(2, Outbox.EMAILS.size());
        assertEquals(Collections.singletonList("乙@corp"), Outbox.EMAILS.get(1).getReceiver());
        assertTrue(Outbox.EMAILS.get(1).getContent().endsWith("  提取密钥：key-乙 ， 访问账号：131"), Outbox.EMAILS.get(1).getContent());
        assertEquals("2", BusinessDataServiceHelper.loadSingle(borrow.getPkValue(), "fpy_borrow_manage").get("fpy_notice_status"));
    }

    @Test
    void theNoticesOfTheSameApplyNumberAreListed() {
        // The two notices differ only in apply number; the listing opened by fpy_viewnotice shows
        // just the one matching CKSQ_1.
        create("fpy_message_notice", "fpy_apply_no", "CKSQ_1", "fpy_notice_title", "sent");
        create("fpy_message_notice", "fpy_apply_no", "CKSQ_9", "fpy_notice_title", "other");
        IFormView notice = recall(null);
        Host.clickItem(notice, "fpy_viewnotice");
        assertEquals(Collections.singletonList("sent"),
                Host.rows(last(notice)).stream().map(row -> row.get("fpy_notice_title")).collect(Collectors.toList()));
    }
}
