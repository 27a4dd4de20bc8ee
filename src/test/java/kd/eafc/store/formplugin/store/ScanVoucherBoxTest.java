/*
 * Exercises the voucher scan page eafc_scan_voucher_box_edit in the same way, reusing lastChild,
 * pks and scanList from ScanBillBoxTest. A search accepts a voucher's record id or its numeric
 * unique id, refuses a rescan or a voucher failing its checks with a tip, and writes
 * eafc_scan_voucher_box rows tagged with eafc_page_id. The list's box buttons pass voucher ids to
 * the box form with boxAddType "voucher", and closing the page deletes its rows.
 */
package kd.eafc.store.formplugin.store;

import static kd.eafc.store.formplugin.store.ScanBillBoxTest.lastChild;
import static kd.eafc.store.formplugin.store.ScanBillBoxTest.pks;
import static kd.eafc.store.TestRecords.create;
import static kd.eafc.store.formplugin.store.ScanBillBoxTest.scanList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Host;
import standin.Store;

/** C2: scanning vouchers into boxes on the voucher scan page and its licensed scan list. */
class ScanVoucherBoxTest {
    static final String PAGE = "eafc_scan_voucher_box_edit";

    /**
     * Ids of the archive org and business type every voucher refers to, recreated before each
     * test.
     */
    long arcOrg;
    long business;

    @BeforeEach
    void data() {
        Store.reset();
        arcOrg = create("eafc_arc_org", "number", "A01", "name", "一分公司").getLong("id");
        business = create("eafc_business_type", "number", "PZ", "name", "凭证").getLong("id");
    }

    /**
     * The voucher number equals the unique id. The extra pairs are copied after the 16 default
     * values, so voucher("1001", "eafc_stock_status", "2") passes 18 values to create.
     */
    long voucher(String uniqueId, Object... more) {
        Object[] fields = {"eafc_uniqueid", uniqueId, "eafc_data_stauts", "3", "eafc_box_status", "1", "eafc_arcorg", arcOrg,
            "eafc_business", business, "org", Store.ROOT_ORG_ID, "eafc_voucher_type", "记", "eafc_vouchernum", uniqueId};
        Object[] all = Arrays.copyOf(fields, fields.length + more.length);
        System.arraycopy(more, 0, all, fields.length, more.length);
        return create("eafc_voucher", all).getLong("id");
    }

    /**
     * Rows written by this page only, selected by its page id.
     */
    static List<DynamicObject> scanRows(IFormView page) {
        return Arrays.asList(BusinessDataServiceHelper.load("eafc_scan_voucher_box", "id",
                new QFilter("eafc_page_id", "=", page.getPageId()).toArray()));
    }

    @Test
    void scanVouchersIntoANewOrAChosenBoxAndDropTheRowsOnClose() throws InterruptedException {
        long first = voucher("90001");
        long second = voucher("90002");
        long box = create("eafc_voucher_soft_box", "eafc_box_num", "H1", "eafc_business", business, "eafc_org", Store.ROOT_ORG_ID).getLong("id");
        create("eafc_voucher_soft_box", "eafc_box_num", "H2", "eafc_org", Store.ROOT_ORG_ID);

        IFormView page = Host.openForm(PAGE);
        // The first voucher is searched by its record id, the second by its unique id. The short
        // pause separates the two scans in time ahead of the list-order check below.
        Host.search(page, "eafc_searchap", String.valueOf(first));
        Thread.sleep(5);
        Host.search(page, "eafc_searchap", "90002");
        // Rescanning the first voucher yields the duplicate tip and no third row.
        Host.search(page, "eafc_searchap", String.valueOf(first));
        assertEquals(Collections.singletonList("请勿重复扫描数据"), Host.messages(page, "tip"));

        List<DynamicObject> rows = scanRows(page);
        assertEquals(2, rows.size());
        DynamicObject row = rows.get(0);
        assertEquals(first, row.getLong("eafc_voucher_id"));
        assertEquals("记", row.getString("eafc_voucher_type"));
        assertEquals("3", row.getString("eafc_data_status"));
        assertEquals("2", row.getString("eafc_entity_status"));
        assertNotNull(BusinessDataServiceHelper.loadSingle(first, "eafc_voucher").getDate("eafc_scan_time"));

        ListView list = scanList(page);
        List<DynamicObject> shown = Host.rows(list);
        // The list shows the later scan first, so the second voucher comes before the first.
        assertEquals(Arrays.asList(second, first), Arrays.asList(shown.get(0).getLong("eafc_voucher_id"), shown.get(1).getLong("eafc_voucher_id")));

        Host.selectRows(list, rows.get(0).getPkValue(), rows.get(1).getPkValue());
        Host.clickItem(list, "eafc_on_box");
        FormView newBox = lastChild(list);
        assertTrue(newBox instanceof BillView);
        assertEquals("eafc_voucher_box_edit", newBox.getFormShowParameter().getFormId());
        // The vouchers go to the box form in selection order, marked as a voucher add.
        assertEquals(Arrays.asList(first, second), newBox.getFormShowParameter().getCustomParam("voucherIds"));
        assertEquals("voucher", newBox.getFormShowParameter().getCustomParam("boxAddType"));
        Host.setValue(newBox, "eafc_box_num", "H9");
        Host.clickItem(newBox, "bar_save");
        // Saving reports its close to the list under the action id eafc_voucher_box_edit. The new
        // box then counts both vouchers, each in box status "3".
        assertEquals("eafc_voucher_box_edit", Host.closedCallBacks(list).get(0).getActionId());
        long h9 = newBox.getModel().getDataEntity().getLong("id");
        assertEquals(2, BusinessDataServiceHelper.loadSingle(h9, "eafc_voucher_soft_box").getInt("eafc_billcount"));
        assertEquals(Arrays.asList(h9, "3"), Arrays.asList(BusinessDataServiceHelper.loadSingle(second, "eafc_voucher").getLong("eafc_box"),
                BusinessDataServiceHelper.loadSingle(second, "eafc_voucher").getString("eafc_box_status")));
        assertEquals(Arrays.asList("3", "3"), Arrays.asList(Host.rows(list).get(0).getString("eafc_box_status"), Host.rows(list).get(1).getString("eafc_box_status")));

        Host.selectRows(list, rows.get(1).getPkValue());
        // The chosen-box list offers H1 and H9 but not H2, which has no business.
        Host.clickItem(list, "eafc_appoint_box");
        ListView boxes = (ListView) lastChild(list);
        assertEquals("specified", boxes.getFormShowParameter().getCustomParam("method"));
        assertEquals(Arrays.asList(box, h9), pks(Host.rows(boxes)));
        Host.selectRows(boxes, box);
        Host.clickItem(boxes, "btnok");
        // The second voucher moves to H1. List row 0 is the second voucher, which now shows H1,
        // and H1 has one relation.
        assertEquals(box, BusinessDataServiceHelper.loadSingle(second, "eafc_voucher").getLong("eafc_box"));
        assertEquals("H1", Host.rows(list).get(0).getString("eafc_box_no"));
        assertEquals(1, BusinessDataServiceHelper.load("eafc_bill_box", "id", new QFilter("eafc_boxid", "=", box).toArray()).length);

        // Closing the page removes every voucher scan row, since only this page wrote any.
        Host.close(page);
        assertEquals(0, Store.count("eafc_scan_voucher_box"));
    }

    @Test
    void scanChecksStopWithTheirTips() {
        // The order of search texts matches the tips. "V1003" is not numeric and is rejected as
        // bad input. "404" matches nothing. Stock status "2" on 1001 is refused, and data status
        // "6" on 1002 comes back as not found.
        voucher("1001", "eafc_stock_status", "2");
        voucher("1002", "eafc_data_stauts", "6");
        voucher("1003");
        IFormView page = Host.openForm(PAGE);

        for (String text : new String[]{"", "V1003", "404", "1001", "1002"}) {
            Host.search(page, "eafc_searchap", text);
        }
        assertEquals(Arrays.asList("请输入搜索内容", "输入数据有误", "未获取到数据", "存在已出库未归还数据，无法执行该操作！", "未获取到数据"),
                Host.messages(page, "tip"));
        assertEquals(0, scanRows(page).size());

        Host.search(page, "eafc_searchap", "1003");
        assertEquals(1, scanRows(page).size());
        // A unique id too long for a number of the id's size is still looked up.
        voucher("123456789012345678901234");
        Host.search(page, "eafc_searchap", "123456789012345678901234");
        assertEquals(2, scanRows(page).size());
    }

    @Test
    void vouchersBeingBoxedAreAddedOnlyAfterTheBoxDialogSaysYes() {
        // A voucher in box status "3" opens the dialog with entityType "eafc_voucher" and its id.
        // Closing the dialog adds nothing, and OK adds the row.
        long voucher = voucher("2001", "eafc_box_status", "3", "eafc_file_code", "PZ-01", "eafc_file_sign", "2");
        IFormView page = Host.openForm(PAGE);

        Host.search(page, "eafc_searchap", "2001");
        FormView dialog = lastChild(page);
        assertEquals("eafc_voucher", dialog.getFormShowParameter().getCustomParam("entityType"));
        assertEquals(voucher, dialog.getFormShowParameter().getCustomParam("billId"));
        Host.close(dialog);
        assertEquals(0, scanRows(page).size());

        Host.search(page, "eafc_searchap", "2001");
        Host.click(lastChild(page), "btnok");
        assertEquals(voucher, scanRows(page).get(0).getLong("eafc_voucher_id"));
    }
}
