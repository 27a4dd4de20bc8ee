/*
 * Exercises the box detail form eafc_archive_box_info on records built with BoxData. It checks how
 * the form lists a box's files or volumes, how removing and reordering rows renumbers serials,
 * what saving writes back to boxes, bills, relation rows and logs, and which boxes it refuses to
 * change. The form is opened either with the archiveBoxId parameter or by following the box number
 * link from the box list. Host helpers select rows, click items and collect the messages each view
 * shows.
 */
package kd.eafc.store.boxes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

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

/** B2: the box detail form. */
class ArchiveBoxInfoTest {
    /**
     * Category codes such as DY and PZ mapped to their ids, rebuilt for each test.
     */
    private Map<String, Long> business;

    @BeforeEach
    void data() {
        Store.reset();
        business = BoxData.categories();
    }

    /**
     * The form is given the box id as a string in archiveBoxId.
     */
    private static IFormView open(long box) {
        Map<String, Object> params = new HashMap<>();
        params.put("archiveBoxId", String.valueOf(box));
        return Host.openForm("eafc_archive_box_info", params);
    }

    /**
     * Values of one field for each entry row in display order, so asserts check both content and
     * order.
     */
    private static List<Object> column(IFormView view, String entry, String field) {
        return view.getModel().getEntryEntity(entry).stream().map(row -> row.get(field)).collect(Collectors.toList());
    }

    @Test
    void removesReordersAndSavesTheFilesOfABoxThenDeletesItWhenEmptied() {
        long box = BoxData.box(business.get("DY"), "DY-1", "eafc_box_name", "旧盒名");
        long[] bills = new long[3];
        for (int i = 0; i < 3; i++) {
            // Bill i+1 gets serial i+1 and code C(i+1), so bills[0] is C1 at serial 1 and bills[2]
            // is C3 at serial 3.
            bills[i] = BoxData.billInBox(box, business.get("DY"), i + 1, "eafc_file_code", "C" + (i + 1), "eafc_storage_period", "1");
        }
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("eafc_voucher_soft_box");
        IFormView list = Host.open(parameter);
        Host.clickHyperlink(list, box, "eafc_box_num");
        IFormView view = Host.children(list).get(0);

        assertEquals("DY-1", view.getModel().getValue("eafc_box_num"));
        assertEquals("Administrator", view.getModel().getValue("eafc_box_user"));
        // Files are listed by descending serial, the stored period code 1 is shown as its display
        // text, and a document box hides the volume layout.
        assertEquals(Arrays.asList("C3", "C2", "C1"), column(view, "fpy_entryentity", "eafc_file_code1"));
        assertEquals("永久", view.getModel().getValue("eafc_storage_period", 0));
        assertEquals(Boolean.FALSE, ((FormView) view).getVisible("eafc_volume_layout"));

        // Removing C3 from the top renumbers the rest from the row count down: C2 gets 2 and C1
        // gets 1.
        Host.selectEntryRows(view, "fpy_entryentity", 0);
        Host.clickItem(view, "deleteentryfile");
        assertEquals(Arrays.asList(2, 1), column(view, "fpy_entryentity", "file_box_serialno"));
        // Moving C1 up swaps it with C2; serials follow position, so C1 now holds 2 and C2 holds
        // 1.
        Host.selectEntryRows(view, "fpy_entryentity", 1);
        Host.clickItem(view, "moveentryupfile");
        assertEquals(Arrays.asList("C1", "C2"), column(view, "fpy_entryentity", "eafc_file_code1"));
        assertEquals(Arrays.asList(2, 1), column(view, "fpy_entryentity", "file_box_serialno"));
        Host.setValue(view, "eafc_box_name", "新盒名");
        // Saving unboxes the removed bill (box 0, status 1) and logs it once. It also renames the
        // box, stores the new file count of 2, and writes each relation's new serial.
        Host.clickItem(view, "save");

        assertEquals(Collections.singletonList("保存成功"), Host.messages(view, "success"));
        DynamicObject removed = BoxData.load("eafc_base_bill", bills[2]);
        assertEquals(0L, removed.getLong("eafc_box"));
        assertEquals("1", removed.getString("eafc_box_status"));
        assertEquals(1, BusinessDataServiceHelper.load("fpy_paperdoc_log", "id", new QFilter("fpy_archive_id", "=", bills[2]).toArray()).length);
        DynamicObject boxObject = BoxData.load("eafc_voucher_soft_box", box);
        assertEquals("新盒名", boxObject.getString("eafc_box_name"));
        assertEquals(2, boxObject.getInt("eafc_billcount"));
        assertEquals(2, serial(bills[0]));
        assertEquals(1, serial(bills[1]));

        // Removing every row and saving asks for a confirmation. Accepting it closes the form and
        // deletes the box and its relation rows, and the success message lands on the opening
        // list.
        Host.selectEntryRows(view, "fpy_entryentity", 0, 1);
        Host.clickItem(view, "deleteentryfile");
        Host.clickItem(view, "save");
        assertEquals(Collections.singletonList("此操作会将文件移出盒子,并自动解绑盒号，确定要执行吗？"), Host.messages(view, "confirm"));
        Host.answerConfirm(view, true);
        assertTrue(Host.isClosed(view));
        assertNull(BoxData.load("eafc_voucher_soft_box", box));
        assertEquals(0, BusinessDataServiceHelper.load("eafc_bill_box", "id", null).length);
        assertEquals(Collections.singletonList("解绑成功"), Host.messages(list, "success"));
    }

    @Test
    void aBillAlsoInAnotherBoxKeepsThatBoxsSerialAndReference() {
        long box = BoxData.box(business.get("DY"), "DY-1");
        long other = BoxData.box(business.get("DY"), "DY-2");
        // Put in DY-1 and then in DY-2 at serial 5.
        long shared = BoxData.billInBox(box, business.get("DY"), 1, "eafc_box", other, "eafc_box_no", "DY-2", "eafc_box_serialno", 5);
        // The relation row for DY-2 also carries serial 5, matching the bill's own box fields,
        // which point at DY-2.
        BoxData.save("eafc_bill_box", "eafc_boxid", other, "eafc_billid", shared, "eafc_box_serialno", 5);
        BoxData.billInBox(box, business.get("DY"), 2);
        // Saving DY-1 unchanged must leave DY-2's relation serial at 5.
        IFormView view = open(box);
        Host.clickItem(view, "save");
        assertEquals(5, BusinessDataServiceHelper.load("eafc_bill_box", "eafc_box_serialno",
            new QFilter("eafc_boxid", "=", other).toArray())[0].getInt("eafc_box_serialno"));

        // Rows show by descending serial, so row 1 is the shared bill at serial 1 in DY-1.
        Host.selectEntryRows(view, "fpy_entryentity", 1);
        Host.clickItem(view, "deleteentryfile");
        Host.clickItem(view, "save");
        // Removed from DY-1 only, the bill keeps DY-2 as its box, box number and serial 5, with
        // status 2, rather than being unboxed.
        DynamicObject bill = BoxData.load("eafc_base_bill", shared);
        assertEquals(Arrays.asList(other, "DY-2", 5, "2"), Arrays.asList(bill.getLong("eafc_box"), bill.getString("eafc_box_no"),
            bill.getInt("eafc_box_serialno"), bill.getString("eafc_box_status")));
    }

    @Test
    void aFailedSaveShowsAnErrorAndKeepsTheRemovals() {
        long box = BoxData.box(business.get("DY"), "DY-1");
        BoxData.billInBox(box, business.get("DY"), 1);
        BoxData.billInBox(box, business.get("DY"), 2);
        IFormView view = open(box);
        Host.selectEntryRows(view, "fpy_entryentity", 0);
        Host.clickItem(view, "deleteentryfile");
        // Meanwhile the box is unbound from the box list, so the save cannot go through.
        IFormView list = Host.openList("eafc_voucher_soft_box");
        Host.selectRows(list, box);
        Host.clickItem(list, "eafc_unbind");
        Host.answerConfirm(list, true);
        // The save fails because the box is gone. The error tip starts with the failure text, no
        // success is shown, and the pending removal stays in the page cache under delBillId.
        Host.clickItem(view, "save");
        assertTrue(Host.messages(view, "error").get(0).startsWith("保存失败"));
        assertEquals(Collections.emptyList(), Host.messages(view, "success"));
        assertTrue(view.getPageCache().get("delBillId") != null);
    }

    /**
     * Serial of the first relation row found for the bill; each bill here has only one.
     */
    private static int serial(long bill) {
        return BusinessDataServiceHelper.load("eafc_bill_box", "id", new QFilter("eafc_billid", "=", bill).toArray())[0]
            .getInt("eafc_box_serialno");
    }

    @Test
    void showsAVolumesFilesAndRemovesVolumesOnSave() {
        // A voucher box holds volumes, listed in the volume entry by descending serial; check
        // status 2 is shown as passed and an unset status as not checked.
        long box = BoxData.box(business.get("PZ"), "PZ-1");
        long first = BoxData.save("eafc_volume", "eafc_box", box, "eafc_volume_name", "V1", "eafc_box_serialno", 1);
        long second = BoxData.save("eafc_volume", "eafc_box", box, "eafc_volume_name", "V2", "eafc_box_serialno", 2,
            "eafc_eafc_check_status", "2");
        BoxData.save("eafc_base_bill", "eafc_volume_relationid", first, "eafc_file_code", "F1");
        IFormView view = open(box);

        assertEquals(Arrays.asList("V2", "V1"), column(view, "fpy_entryentity1", "eafc_volume_name"));
        assertEquals(Arrays.asList("检测通过", "未检测"), column(view, "fpy_entryentity1", "eafc_eafc_check_status"));
        // Clicking a volume row fills the file entry with that volume's files; row 1 is V1.
        Host.clickRow(view, "fpy_entryentity1", 1);
        assertEquals(Collections.singletonList("F1"), column(view, "fpy_entryentity", "eafc_file_code1"));
        // Row 0 is V2. Saving unboxes it, keeps V1, and sets the box's volume count eafc_book to
        // 1.
        Host.selectEntryRows(view, "fpy_entryentity1", 0);
        Host.clickItem(view, "deleteentryvolume");
        Host.clickItem(view, "save");

        assertEquals(0L, BoxData.load("eafc_volume", second).getLong("eafc_box"));
        assertEquals(box, BoxData.load("eafc_volume", first).getLong("eafc_box"));
        assertEquals(1, BoxData.load("eafc_voucher_soft_box", box).getInt("eafc_book"));
        assertEquals(Collections.singletonList("保存成功"), Host.messages(view, "success"));
    }

    @Test
    void locksShelvedOrStoredOutBoxesAndKeepsStoredOutFilesAndVolumes() {
        long shelved = BoxData.box(business.get("DY"), "DY-1");
        BoxData.billInBox(shelved, business.get("DY"), 1);
        // Placing the box on a section shelves it, so the form opens with the name locked.
        BoxData.section(0L, 10, shelved);
        IFormView view = open(shelved);
        assertEquals(Boolean.FALSE, ((FormView) view).getEnable("eafc_box_name"));
        Host.selectEntryRows(view, "fpy_entryentity", 0);
        Host.clickItem(view, "deleteentryfile");
        Host.clickItem(view, "save");
        // Both removing a file and saving are refused with tips, and the row stays.
        assertEquals(Arrays.asList("该盒子已上架,不允许拆件", "已上架和出库的盒子不允许修改"), Host.messages(view, "tip"));
        assertEquals(1, view.getModel().getEntryEntity("fpy_entryentity").size());

        // Three boxes, each refused for a different reason: the box itself is out, one of its
        // files is out, or one of its volumes is out.
        long storedOut = BoxData.box(business.get("DY"), "DY-2", "fpy_storage_status", "2");
        long withOutFile = BoxData.box(business.get("DY"), "DY-3");
        BoxData.billInBox(withOutFile, business.get("DY"), 1, "fpy_storage_status", "2");
        long withOutVolume = BoxData.box(business.get("PZ"), "PZ-1");
        BoxData.save("eafc_volume", "eafc_box", withOutVolume, "fpy_storage_status", "2");
        String[] entries = {"fpy_entryentity", "fpy_entryentity", "fpy_entryentity1"};
        long[] boxes = {storedOut, withOutFile, withOutVolume};
        String[] expected = {"该盒子已出库,不允许拆件", "存在文件已出库,不允许拆件", "存在卷已出库,不允许拆卷"};
        for (int i = 0; i < boxes.length; i++) {
            IFormView other = open(boxes[i]);
            // The stored-out box has no files, so nothing is selected and its tip still appears:
            // the box's own status is checked before any row selection is needed.
            if (!other.getModel().getEntryEntity(entries[i]).isEmpty()) {
                Host.selectEntryRows(other, entries[i], 0);
            }
            Host.clickItem(other, i == 2 ? "deleteentryvolume" : "deleteentryfile");
            assertEquals(Collections.singletonList(expected[i]), Host.messages(other, "tip"));
        }

        // The box name is changed outside the form; refresh must reread the box and show the new
        // name.
        DynamicObject boxObject = BoxData.load("eafc_voucher_soft_box", shelved);
        boxObject.set("eafc_box_name", "改过的名");
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{boxObject});
        Host.clickItem(view, "refresh");
        assertEquals("改过的名", view.getModel().getValue("eafc_box_name"));
    }
}
