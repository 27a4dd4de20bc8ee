/*
 * Checks three print templates over boxes. Each test builds records with BoxData, prints the boxes
 * through Host.print and reads the output file as lines. A bracketed header such as "[customData]"
 * or "[eafc_voucher_soft_box]" is followed by its rows as "key=value; …" text. Store is reset
 * before every test, so each test starts only from the records it creates.
 */
package kd.eafc.store.boxes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Host;
import standin.Store;

/** B4: the box cover, the box content directory and the voucher box print. */
class BoxPrintTest {

    @BeforeEach
    void reset() {
        Store.reset();
    }

    /**
     * Host.print returns a file path for the template, entity and box ids. The file is read as
     * UTF-8 because the rows contain Chinese labels and dates.
     */
    private static List<String> print(String template, Object... boxes) throws Exception {
        String url = Host.print(template, "eafc_voucher_soft_box", Arrays.asList(boxes));
        return Files.readAllLines(Paths.get(url), StandardCharsets.UTF_8);
    }

    @Test
    void coverCarriesTheBoxIdInItsCustomRow() throws Exception {
        long box = BoxData.box(BoxData.business("PZ"), "HZ-0001");
        List<String> lines = print("eafc_voucher_soft_box_prt", box);
        // The custom row sits on the line right after its header; a missing header gives index -1
        // + 1 = 0, so the assertion fails instead of throwing.
        assertEquals("eafc_box_id=" + box, lines.get(lines.indexOf("[customData]") + 1));
        assertTrue(lines.get(lines.indexOf("[eafc_voucher_soft_box]") + 1).contains("eafc_box_num=HZ-0001"));
    }

    @Test
    void directoryListsTheBoxBillsInSerialOrder() throws Exception {
        long dy = BoxData.business("DY");
        long box = BoxData.box(dy, "HZ-0002");
        // Bills are added with serials 3, 1, 2, so the expected order shows sorting by serial
        // rather than by insertion.
        BoxData.billInBox(box, dy, 3, "eafc_file_code", "C3", "eafc_attachment_count", 2);
        BoxData.billInBox(box, dy, 1, "eafc_file_code", "C1", "eafc_storage_period", "1", "eafc_encrypt_type", "2");
        BoxData.billInBox(box, dy, 2, "eafc_file_code", "C2", "eafc_desc", "note");
        // A relation whose bill is gone prints no row.
        BoxData.save("eafc_bill_box", "eafc_boxid", box, "eafc_billid", 42L, "eafc_box_serialno", 4);
        List<String> lines = print("eafc_box_content_directory_prt", box);
        // Every line after the bill header up to the end of the file is a bill row.
        List<String> rows = lines.subList(lines.indexOf("[eafc_base_bill]") + 1, lines.size());
        // Fields left unset are dropped from a row, except file sign and description, which print
        // blank. Coded values such as storage period "1" print as their display text.
        assertEquals(Arrays.asList(
            "seq=1; eafc_business=DY business; eafc_file_code=C1; eafc_file_sign=; eafc_storage_period=永久; eafc_encrypt_type=内部; eafc_desc=",
            "seq=2; eafc_business=DY business; eafc_file_code=C2; eafc_file_sign=; eafc_desc=note",
            "seq=3; eafc_business=DY business; eafc_file_code=C3; eafc_file_sign=; eafc_attachment_count=2; eafc_desc="), rows);
    }

    @Test
    void voucherBoxPrintCountsByBusinessType() throws Exception {
        long pz = BoxData.business("PZ");
        long fp = BoxData.business("FP");
        long voucherBox = BoxData.box(pz, "HZ-0003", "eafc_daterange_s", "2024-01-01 00:00:00", "eafc_daterange_e", "");
        // Vouchers reach this box only through the volume's eafc_volume_relationid, not through an
        // eafc_box field.
        long volume = BoxData.save("eafc_volume", "eafc_box", voucherBox, "eafc_record_time", "2024-03-05",
            "eafc_volume_user", Store.ADMIN_USER_ID);
        long[] vouchers = new long[3];
        // As strings "记-9" would be the largest, but the expected max is 记-10 and the min 记-2, so
        // numbers compare by their numeric part: 2 < 9 < 10.
        String[] numbers = {"记-9", "记-10", "记-2"};
        for (int i = 0; i < 3; i++) {
            vouchers[i] = BoxData.save("eafc_voucher", "eafc_vouchernum", numbers[i], "eafc_voucher_type", "记",
                "eafc_volume_relationid", volume);
            // Two files per voucher gives the 6 voucher files in the total below.
            BoxData.baseRecord(vouchers[i], 2);
        }
        long bill = BoxData.save("eafc_bill");
        BoxData.baseRecord(bill, 2);
        long bank = BoxData.save("eafc_bank_receipt");
        BoxData.baseRecord(bank, 1);
        long invoice = BoxData.save("eafc_invoice", "download_url", "http://files/inv1");
        long invoiceNoFile = BoxData.save("eafc_invoice");
        // Voucher 0 links to the bill (2 files) and voucher 1 to the bank receipt (1 file);
        // voucher 2 has no linked records.
        BoxData.save("eafc_voucher_bill", "eafc_voucherid", vouchers[0], "eafc_billid", bill);
        BoxData.save("eafc_voucher_bill", "eafc_voucherid", vouchers[1], "eafc_billid", bank);
        BoxData.save("eafc_bill_invoice", "eafc_billid", bill, "eafc_invoiceid", invoice);
        // The invoice without a download_url adds nothing to the attachment count, while the one
        // with a URL adds 1.
        BoxData.save("eafc_bill_invoice", "eafc_billid", bill, "eafc_invoiceid", invoiceNoFile);
        // The FP box holds its invoices directly. Only the one with a URL counts, giving
        // eafc_attachmentcount=1 at the end of the test.
        long invoiceBox = BoxData.box(fp, "HZ-0004");
        BoxData.save("eafc_invoice", "eafc_box", invoiceBox, "download_url", "http://files/inv2");
        BoxData.save("eafc_invoice", "eafc_box", invoiceBox);

        List<String> lines = print("eafc_voucher_ridge_box_prt", voucherBox, invoiceBox);
        // Custom rows come out in the order the boxes are passed to print, so index 0 is the
        // voucher box.
        List<String> custom = lines.stream().filter(l -> l.startsWith("eafc_box_id=") || l.startsWith("eafc_attachmentcount="))
            .collect(Collectors.toList());
        // 6 voucher files + 2 bill files + 1 bank file + 1 invoice with a file - 3 vouchers = 7.
        assertEquals("eafc_box_id=" + voucherBox + "; eafc_attachmentcount=7; eafc_certificates=3; eafc_voucher_type=记; "
            + "eafc_record_time=2024年03月05日; eafc_volume_user=Administrator"
            + "; eafc_voucher_max_code=记-10; eafc_voucher_min_code=记-2", custom.get(0));
        assertEquals("eafc_attachmentcount=1; eafc_box_id=" + invoiceBox, custom.get(1));
        String mainRow = lines.get(lines.indexOf("[eafc_voucher_soft_box]") + 1);
        assertTrue(mainRow.contains("eafc_daterange_s=2024年01月01日; eafc_daterange_e=;"), mainRow);
        // The default createtime 2024-03-15 10:00:00 prints as year and month only.
        assertTrue(mainRow.contains("createtime=2024年03月;"), mainRow);
    }

    @Test
    void aVoucherBoxWithoutVolumesPrintsNoRecordDateOrCompiler() throws Exception {
        long pz = BoxData.business("PZ");
        long withVolume = BoxData.box(pz, "HZ-0005");
        long volume = BoxData.save("eafc_volume", "eafc_box", withVolume, "eafc_record_time", "2024-03-05",
            "eafc_volume_user", Store.ADMIN_USER_ID);
        BoxData.save("eafc_voucher", "eafc_vouchernum", "记-1", "eafc_volume_relationid", volume);
        long withoutVolume = BoxData.box(pz, "HZ-0006");
        // This voucher is linked straight to the box, with no volume, so the box has no record
        // time or compiler to print.
        BoxData.save("eafc_voucher", "eafc_vouchernum", "记-2", "eafc_box", withoutVolume);

        List<String> custom = print("eafc_voucher_ridge_box_prt", withVolume, withoutVolume).stream()
            .filter(l -> l.startsWith("eafc_box_id=")).collect(Collectors.toList());
        assertTrue(custom.get(1).contains("eafc_record_time=; eafc_volume_user=;"), custom.get(1));
    }
}
