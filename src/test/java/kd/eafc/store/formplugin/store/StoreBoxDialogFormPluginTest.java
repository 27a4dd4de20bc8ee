/*
 * Opens the box dialog through Host the way the scan pages do, then checks what it shows for a
 * bill that already has boxes. The open helper builds a modal show parameter that carries billId
 * and, when one is given, entityType. The dialog reads that bill's file code and sign into a label
 * and lists the bill's boxes in fpy_entryentity. OK returns "yes" to the parent through a closed
 * callback. Records are made with TestRecords.create in a Store that is emptied before each test.
 */
package kd.eafc.store.formplugin.store;

import static kd.eafc.store.TestRecords.create;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import standin.Host;
import standin.Store;

/** C1/C2: the box dialog a scan page opens for a bill that is already boxed. */
class StoreBoxDialogFormPluginTest {
    @BeforeEach
    void emptyStore() {
        Store.reset();
    }

    /** Opens the dialog as ScanBoxFormPlugin / ScanVoucherBoxFormPlugin do. */
    private static IFormView open(Object billId, String entityType) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eafc_box_dialog");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCustomParam("billId", billId);
        // entityType is added only when it is not null. A null argument therefore tests the
        // dialog's default entity, which the first test shows to be eafc_bill.
        if (entityType != null) {
            parameter.setCustomParam("entityType", entityType);
        }
        return Host.open(parameter);
    }

    /**
     * Reads one field from every fpy_entryentity row, in row order, as a string. Numeric and
     * status fields are therefore compared as text such as "1" and "4".
     */
    private static List<String> column(IFormView dialog, String field) {
        DynamicObjectCollection rows = dialog.getModel().getEntryEntity("fpy_entryentity");
        String[] values = new String[rows.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = rows.get(i).getString(field);
        }
        return Arrays.asList(values);
    }

    @Test
    void showsTheBillsBoxesWithShelfStatusAndOkReturnsYes() {
        Object section = create("eafc_floor_config_base", "number", "0001-01-01").getPkValue();
        long bill = create("eafc_bill", "eafc_file_code", "A01", "eafc_file_sign", "7").getLong("id");
        long other = create("eafc_bill", "eafc_file_code", "B02", "eafc_file_sign", "1").getLong("id");
        // Three boxes: H001 and H002 belong to bill and H009 to other. Only H001 gets a shelf
        // location (the section), and that is what sets its status to 1 below.
        create("eafc_bill_box", "eafc_billid", bill, "eafc_box_num", "H001", "eafc_box_name", "盒一", "eafc_box_serialno", 1,
                "eafc_shelf_location_obj", section);
        create("eafc_bill_box", "eafc_billid", other, "eafc_box_num", "H009", "eafc_box_serialno", 1);
        create("eafc_bill_box", "eafc_billid", bill, "eafc_box_num", "H002", "eafc_box_name", "盒二", "eafc_box_serialno", 4);

        IFormView dialog = open(bill, null);

        // The label joins the bill's file code and file sign with an underscore: A01 and 7 give
        // A01_7.
        assertEquals("A01_7", ((Label) dialog.getControl("fpy_labelap1")).getText());
        // Only the bill's own boxes are listed, so H009 is left out, and they come in serial
        // order, 1 then 4.
        assertEquals(Arrays.asList("H001", "H002"), column(dialog, "eafc_box_num"));
        assertEquals(Arrays.asList("盒一", "盒二"), column(dialog, "eafc_box_name"));
        assertEquals(Arrays.asList("1", "4"), column(dialog, "eafc_box_serialno"));
        // Status 1 marks the box that has a shelf location; 0 marks the one without.
        assertEquals(Arrays.asList("1", "0"), column(dialog, "eafc_box_status"));

        Host.click(dialog, "btnok");

        assertTrue(Host.isClosed(dialog));
        // OK closes the dialog and hands "yes" to the opener through exactly one closed callback
        // on the parent view.
        List<ClosedCallBackEvent> back = Host.closedCallBacks(dialog.getParentView());
        assertEquals(1, back.size());
        assertEquals("yes", back.get(0).getReturnData());
    }

    @Test
    void readsTheBillFromTheEntityTypeItIsGiven() {
        long voucher = create("eafc_voucher", "eafc_file_code", "V-2024-01", "eafc_file_sign", "3").getLong("id");

        IFormView dialog = open(voucher, "eafc_voucher");

        assertEquals("V-2024-01_3", ((Label) dialog.getControl("fpy_labelap1")).getText());
        // A voucher with no boxes gives an empty grid, not an error.
        assertEquals(Collections.emptyList(), column(dialog, "eafc_box_num"));
    }

    @Test
    void withoutABillIdShowsOnlyATip() {
        IFormView dialog = open(null, null);

        // A null billId makes the dialog show only the tip: the label stays null, the grid stays
        // empty and the dialog is not closed.
        assertEquals(Collections.singletonList("数据有误"), Host.messages(dialog, "tip"));
        assertEquals(null, ((Label) dialog.getControl("fpy_labelap1")).getText());
        assertEquals(0, dialog.getModel().getEntryRowCount("fpy_entryentity"));
        assertFalse(Host.isClosed(dialog));
    }
}
