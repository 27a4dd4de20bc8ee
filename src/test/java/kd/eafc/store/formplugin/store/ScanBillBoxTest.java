/*
 * Exercises the bill scan page fpy_scan_bill_edit and the fpy_scan_bill list it embeds. A search
 * looks up an eafc_bill by bill number or scan number and either stops with a tip, opens a box
 * dialog, or writes one fpy_scan_bill row tagged with the page id. scanRows reads back one page's
 * rows by that tag. The embedded list is closed at once by the licence check, so scanList reopens
 * its show parameter through BehindLicence to reach the toolbar. The toolbar's buttons put the
 * selected bills into a new box or a chosen one, and closing the page deletes its rows.
 * ScanVoucherBoxTest reuses the static helpers.
 */
package kd.eafc.store.formplugin.store;

import static kd.eafc.store.TestRecords.create;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.BehindLicence;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.Host;
import standin.Store;

/** C1 and C3: scanning bills into boxes on the scan page and its licensed scan list. */
class ScanBillBoxTest {
    static final String PAGE = "fpy_scan_bill_edit";
    /**
     * Exact error text every licence-checked list and the page are expected to report.
     */
    static final String LICENCE = "当前环境没有有效的产品许可，无法使用该功能，请联系管理员。";

    /**
     * Ids of the archive org and business type that every bill refers to, recreated before each
     * test.
     */
    long arcOrg;
    long business;

    @BeforeEach
    void data() {
        Store.reset();
        arcOrg = create("eafc_arc_org", "number", "A01", "name", "一分公司").getLong("id");
        business = create("eafc_business_type", "number", "DY", "name", "单据").getLong("id");
    }

    /**
     * Calendar.clear zeroes the time fields, so only year, month and day count. The month is
     * 1-based here and shifted to Calendar's 0-based form, so date(2024, 5, 1) sets month index 4.
     */
    static Date date(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day);
        return calendar.getTime();
    }

    /**
     * Gives each bill scan number "S" plus its number and file code "F-" plus its number, with
     * fixed status, org and year. The trailing arguments are name/value pairs that override these
     * defaults, so bill("DJ005", "eafc_arcorg", null) clears the org. An odd count fails on the
     * missing value.
     */
    long bill(String billNo, Object... more) {
        DynamicObject bill = create("eafc_bill", "eafc_billno", billNo, "eafc_scanbillno", "S" + billNo, "eafc_data_stauts", "3",
                "eafc_box_status", "1", "eafc_arcorg", arcOrg, "eafc_business", business, "org", Store.ROOT_ORG_ID,
                "eafc_arc_year", date(2024, 5, 1), "eafc_file_code", "F-" + billNo, "eafc_file_sign", "1");
        for (int i = 0; i < more.length; i += 2) {
            bill.set((String) more[i], more[i + 1]);
        }
        // Persists the overrides set after create.
        SaveServiceHelper.update(bill);
        return bill.getLong("id");
    }

    /**
     * Only rows tagged with this page's id are returned, so a row written for another page is
     * never counted.
     */
    static List<DynamicObject> scanRows(IFormView page) {
        return Arrays.asList(BusinessDataServiceHelper.load("fpy_scan_bill", "id",
                new QFilter("fpy_page_id", "=", page.getPageId()).toArray()));
    }

    /** The scan list the page embeds, as it stands behind the licence check. */
    static ListView scanList(IFormView page) {
        List<FormView> children = Host.children(page);
        // The list the page opened is its newest child and must already be closed by the licence
        // check. The same show parameter is then reopened under the page.
        FormView refused = children.get(children.size() - 1);
        assertTrue(refused instanceof ListView && Host.isClosed(refused));
        return BehindLicence.open((ListShowParameter) refused.getFormShowParameter(), (FormView) page);
    }

    static FormView lastChild(IFormView view) {
        List<FormView> children = Host.children(view);
        return children.get(children.size() - 1);
    }

    @Test
    void scanBillsIntoANewOrAChosenBoxAndDropTheRowsOnClose() {
        // The amount is 12.50, and the link to a voucher through eafc_voucher_bill gives the scan
        // row its related archive and voucher numbers.
        long bill = bill("DJ001", "eafc_amount", new java.math.BigDecimal("12.50"));
        long other = bill("DJ002");
        long voucher = create("eafc_voucher", "eafc_archivenum", "PZ-0007", "eafc_voucher_type", "记", "eafc_vouchernum", "12").getLong("id");
        create("eafc_voucher_bill", "eafc_billid", bill, "eafc_voucherid", voucher);
        // H1 matches the bills' business, org and 2024 year. H2 has the right business but a 2023
        // year, and H3 has no business. The scan row of "another page" must outlive this page's
        // close.
        long box2024 = create("eafc_voucher_soft_box", "eafc_box_num", "H1", "eafc_box_name", "一号盒", "eafc_business", business,
                "eafc_org", Store.ROOT_ORG_ID, "eafc_year", date(2024, 9, 30)).getLong("id");
        create("eafc_voucher_soft_box", "eafc_box_num", "H2", "eafc_business", business, "eafc_org", Store.ROOT_ORG_ID, "eafc_year", date(2023, 9, 30));
        create("eafc_voucher_soft_box", "eafc_box_num", "H3", "eafc_org", Store.ROOT_ORG_ID, "eafc_year", date(2024, 9, 30));
        create("fpy_scan_bill", "fpy_bill_id", 1L, "fpy_data_status", "3", "fpy_page_id", "another page");

        IFormView page = Host.openForm(PAGE);
        Host.search(page, "fpy_searchap", "DJ001");
        Host.search(page, "fpy_searchap", "DJ002");

        List<DynamicObject> rows = scanRows(page);
        assertEquals(2, rows.size());
        DynamicObject row = rows.get(0);
        assertEquals(bill, row.getLong("fpy_bill_id"));
        assertEquals("DJ001", row.getString("billno"));
        assertEquals("F-DJ001", row.getString("fpy_file_code"));
        // compareTo ignores scale, so 12.50 and 12.5 compare equal.
        assertEquals(0, new java.math.BigDecimal("12.50").compareTo(row.getBigDecimal("fpy_amount")));
        assertEquals(arcOrg, row.getLong("eafc_arcorg.id"));
        assertEquals("2", row.getString("fpy_entity_status"));
        // Each related value ends with ";". The voucher number joins the type "记" with the number
        // "12".
        assertEquals("PZ-0007;", row.getString("fpy_relate_archivenum"));
        assertEquals("记12;", row.getString("fpy_relate_voucherno"));
        // Scanning stamps a scan time on the bill itself.
        assertNotNull(BusinessDataServiceHelper.loadSingle(bill, "eafc_bill").getDate("eafc_scan_time"));

        ListView list = scanList(page);
        assertEquals(pks(rows), pks(Host.rows(list)));

        // 装入新盒: the new box, typed and saved, holds both bills.
        Host.selectRows(list, pks(rows).toArray());
        // The new-box form is a bill view, and its invoiceIds parameter is an empty list.
        Host.clickItem(list, "fpy_on_box");
        FormView newBox = lastChild(list);
        assertTrue(newBox instanceof BillView);
        assertEquals("eafc_voucher_box_edit", newBox.getFormShowParameter().getFormId());
        assertEquals(Collections.emptyList(), newBox.getFormShowParameter().getCustomParam("invoiceIds"));
        Host.setValue(newBox, "eafc_box_num", "H9");
        Host.setValue(newBox, "eafc_box_name", "新盒");
        // Saving closes the form. The box takes business and org from the bills and a bill count
        // of 2, and it appears in the box list.
        Host.clickItem(newBox, "bar_save");
        assertTrue(Host.isClosed(newBox));
        long h9 = newBox.getModel().getDataEntity().getLong("id");
        DynamicObject box = BusinessDataServiceHelper.loadSingle(h9, "eafc_voucher_soft_box");
        assertEquals(Arrays.asList(business, arcOrg, 2, true), Arrays.asList(box.getLong("eafc_business.id"), box.getLong("eafc_arcorg.id"),
                box.getInt("eafc_billcount"), pks(Host.rows(Host.openList("eafc_voucher_soft_box"))).contains(h9)));
        // The bills, loaded as eafc_base_bill, now point at H9 with box status "3".
        for (long file : new long[]{bill, other}) {
            DynamicObject stored = BusinessDataServiceHelper.loadSingle(file, "eafc_base_bill");
            assertEquals(Arrays.asList(h9, "H9", "3"), Arrays.asList(stored.getLong("eafc_box"), stored.getString("eafc_box_no"), stored.getString("eafc_box_status")));
        }
        // One relation per bill, with serial numbers 1 and 2 in the order the bills were selected.
        // Each records the admin user and a boxing date.
        DynamicObject[] relations = BusinessDataServiceHelper.load("eafc_bill_box", "eafc_billid,eafc_box_num,eafc_box_name,eafc_box_serialno,eafc_business,fpy_box_user,fpy_box_date",
                new QFilter("eafc_boxid", "=", h9).toArray());
        assertEquals(Arrays.asList(bill, "H9", "新盒", 1, business, Store.ADMIN_USER_ID, true), Arrays.asList(relations[0].getLong("eafc_billid"),
                relations[0].getString("eafc_box_num"), relations[0].getString("eafc_box_name"), relations[0].getInt("eafc_box_serialno"),
                relations[0].getLong("eafc_business.id"), relations[0].getLong("fpy_box_user.id"), relations[0].getDate("fpy_box_date") != null));
        assertEquals(2, relations[1].getInt("eafc_box_serialno"));
        // The scan list, refreshed when the box form closed, shows the rows boxed.
        assertEquals(Arrays.asList("3", "3"), Host.rows(list).stream().map(r -> r.getString("fpy_box_status")).collect(Collectors.toList()));

        // 装入指定盒: the boxes of the bill's business, org and year are offered; OK puts the bill in the one chosen.
        Host.selectRows(list, row.getPkValue());
        // The chosen-box list offers H1 and the new H9. H2 (year 2023) and H3 (no business) are
        // left out.
        Host.clickItem(list, "fpy_appoint_box");
        ListView boxes = (ListView) lastChild(list);
        assertEquals("eafc_voucher_box_edit", boxes.getBillFormId());
        assertEquals("specified", boxes.getFormShowParameter().getCustomParam("method"));
        assertEquals(Arrays.asList(box2024, h9), pks(Host.rows(boxes)));
        // OK with nothing selected leaves the list open with a tip.
        Host.clickItem(boxes, "btnok");
        assertEquals(Collections.singletonList("请选择一个档案盒"), Host.messages(boxes, "tip"));
        Host.selectRows(boxes, box2024);
        Host.clickItem(boxes, "btnok");
        assertTrue(Host.isClosed(boxes));
        // The bill moves to H1, whose count becomes 1, and the refreshed list shows H1 on row 0.
        assertEquals(box2024, BusinessDataServiceHelper.loadSingle(bill, "eafc_base_bill").getLong("eafc_box"));
        assertEquals(1, BusinessDataServiceHelper.loadSingle(box2024, "eafc_voucher_soft_box").getInt("eafc_billcount"));
        assertEquals("H1", Host.rows(list).get(0).getString("fpy_box_no"));

        // A boxed bill scanned again takes the boxed path: the box dialog lists its boxes.
        Host.search(page, "fpy_searchap", "DJ002");
        FormView dialog = lastChild(page);
        assertEquals("eafc_box_dialog", dialog.getFormShowParameter().getFormId());
        assertEquals("H9", dialog.getModel().getValue("eafc_box_num", 0));

        // Closing the page deletes only its own rows, leaving the other page's row as the single
        // one stored.
        Host.close(page);
        assertEquals(0, scanRows(page).size());
        assertEquals(1, Store.count("fpy_scan_bill"));
    }

    @Test
    void theBoxFormRefusesWhenNothingIsPassedToPut() {
        // Opened without bill or voucher ids, the box form refuses to save and creates no box.
        IFormView form = Host.openBill("eafc_voucher_box_edit", null);
        Host.setValue(form, "eafc_box_num", "H9");
        Host.clickItem(form, "bar_save");
        assertEquals(Collections.singletonList("没有需要装盒的数据"), Host.messages(form, "tip"));
        assertEquals(0, Store.count("eafc_voucher_soft_box"));
    }

    static List<Object> pks(List<DynamicObject> rows) {
        return rows.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    @Test
    void scanChecksStopWithTheirTips() {
        // Each bill is set up to trip one check, and the eight tips below follow the eight search
        // texts in order. "DJ404" matches no bill. DJ004's status "6" and DJ005's missing org both
        // come back as not found. DJ006 and DJ008 are refused because of the later bills that
        // carry their text as scan number.
        bill("DJ001");
        bill("DJ002", "fpy_storage_status", "2");
        bill("DJ003", "eafc_data_stauts", "4");
        bill("DJ004", "eafc_data_stauts", "6");
        bill("DJ005", "eafc_arcorg", null);
        // A later match of the same text is stored out, or being archived.
        bill("DJ006");
        bill("DJ007", "eafc_scanbillno", "DJ006", "fpy_storage_status", "2");
        bill("DJ008");
        bill("DJ009", "eafc_scanbillno", "DJ008", "eafc_data_stauts", "4");
        IFormView page = Host.openForm(PAGE);

        for (String text : new String[]{"", "DJ404", "DJ002", "DJ003", "DJ004", "DJ005", "DJ006", "DJ008"}) {
            Host.search(page, "fpy_searchap", text);
        }
        assertEquals(Arrays.asList("请输入搜索内容", "未获取到数据", "存在已出库未归还数据，无法执行该操作！",
                "存在归档中数据,无法执行该操作", "未获取到数据", "未获取到数据", "存在已出库未归还数据，无法执行该操作！",
                "存在归档中数据,无法执行该操作"), Host.messages(page, "tip"));
        assertEquals(0, scanRows(page).size());

        // A bill of an org outside the user's permission is not found.
        standin.Records.narrowPermOrgs(Collections.singletonList(-1L));
        try {
            Host.search(page, "fpy_searchap", "DJ001");
        } finally {
            standin.Records.narrowPermOrgs(null);
        }
        // Index 8 is the ninth tip, the one after the eight above.
        assertEquals("未获取到数据", Host.messages(page, "tip").get(8));
        assertEquals(0, scanRows(page).size());

        // "SDJ001" is DJ001's scan number, so with permissions restored the search by scan number
        // adds its row.
        Host.search(page, "fpy_searchap", "SDJ001");
        assertEquals(1, scanRows(page).size());
    }

    @Test
    void billsBeingBoxedAreAddedOnlyAfterTheBoxDialogSaysYes() {
        // A bill already in box status "3" with a box relation opens the box dialog carrying its
        // id. Closing the dialog adds nothing, and only its OK adds the row, still in box status
        // "3".
        long bill = bill("DJ001", "eafc_box_status", "3");
        create("eafc_bill_box", "eafc_billid", bill, "eafc_box_num", "H001", "eafc_box_serialno", 1);
        IFormView page = Host.openForm(PAGE);

        Host.search(page, "fpy_searchap", "DJ001");
        FormView dialog = lastChild(page);
        assertEquals("eafc_box_dialog", dialog.getFormShowParameter().getFormId());
        assertEquals(bill, dialog.getFormShowParameter().getCustomParam("billId"));
        Host.close(dialog);
        assertEquals(0, scanRows(page).size());

        Host.search(page, "fpy_searchap", "DJ001");
        Host.click(lastChild(page), "btnok");
        assertEquals(1, scanRows(page).size());
        assertEquals("3", scanRows(page).get(0).getString("fpy_box_status"));
    }

    @Test
    void aBillScannedOnAnotherPageMovesItsRowThere() {
        long bill = bill("DJ001");
        IFormView first = Host.openForm(PAGE);
        IFormView second = Host.openForm(PAGE);

        // Scanning the same bill on a second page moves its row there rather than copying it, so
        // one row remains in total.
        Host.search(first, "fpy_searchap", "DJ001");
        Host.search(second, "fpy_searchap", "DJ001");

        assertEquals(0, scanRows(first).size());
        assertEquals(bill, scanRows(second).get(0).getLong("fpy_bill_id"));
        assertEquals(1, Store.count("fpy_scan_bill"));
    }

    @Test
    void listToolbarNeedsASelectionAndItsCloseEndsThePage() {
        bill("DJ001");
        IFormView page = Host.openForm(PAGE);
        Host.search(page, "fpy_searchap", "DJ001");
        ListView list = scanList(page);

        // With no rows selected, both box buttons tip that the data does not exist.
        Host.clickItem(list, "fpy_on_box");
        Host.clickItem(list, "fpy_appoint_box");
        assertEquals(Arrays.asList("数据不存在，请重新选择", "数据不存在，请重新选择"), Host.messages(list, "tip"));

        // The list's close button also closes the page, which deletes the page's rows.
        Host.clickItem(list, "tblclose");
        assertTrue(Host.isClosed(page));
        assertEquals(0, scanRows(page).size());
    }

    @Test
    void bothScanListsRefuseToOpenWithoutALicence() {
        // Opened directly, either scan list closes with the licence error and is not registered
        // under its own page id. The page shows the same error, and its embedded list has no rows.
        for (String scanEntity : new String[]{"fpy_scan_bill", "eafc_scan_voucher_box"}) {
            IFormView list = Host.openList(scanEntity);
            assertTrue(Host.isClosed(list));
            assertEquals(Collections.singletonList(LICENCE), Host.messages(list, "error"));
            assertNull(list.getView(list.getPageId()));
        }
        IFormView page = Host.openForm(PAGE);
        assertEquals(Collections.singletonList(LICENCE), Host.messages(page, "error"));
        assertEquals(Collections.emptyList(), Host.rows(lastChild(page)));
    }
}
