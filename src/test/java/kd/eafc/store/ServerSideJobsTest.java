/*
 * Runs the store module's server-side jobs end to end: the permission upgrade service, the spread
 * of storage status between boxes, volumes and bills, storage-in bill creation, the borrow sync
 * set off by voiding or submitting borrow-return records, and the scheduled auto-void task. Each
 * test builds records with TestRecords.create or direct saves, then triggers the job through the
 * service, a list click, Host.runOperation or Host.runTask. It then rereads records with reload to
 * check what was persisted. Store and Records are emptied before each test and the version
 * property is cleared after, so no test sees another's data.
 */
package kd.eafc.store;

import static kd.eafc.store.TestRecords.create;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.estore.servicehelper.ServiceFactory;
import kd.eafc.store.servicehelper.StorageManageService;
import standin.Host;
import standin.Records;
import standin.Store;

/** Jobs S1-S5: the upgrade service, the storage status spread, voiding, submitting and the auto-void task. */
class ServerSideJobsTest {
    /**
     * Milliseconds in a day, 86,400,000, held as a long so offsets like 3 * DAY = 259,200,000 stay
     * in long arithmetic when taken from currentTimeMillis.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * Empties the record store and the captured permission items, so counts and unfiltered loads
     * below see only this test's data.
     */
    @BeforeEach
    void clean() {
        Store.reset();
        Records.clear();
    }

    /**
     * The upgrade tests set kd.bos.version for the whole JVM; clearing it keeps the value from
     * leaking into later tests.
     */
    @AfterEach
    void version() {
        System.clearProperty("kd.bos.version");
    }

    /**
     * Rereads by primary key and entity name, so asserts see what was saved rather than the object
     * the test still holds in memory.
     */
    static DynamicObject reload(DynamicObject object) {
        return BusinessDataServiceHelper.loadSingle(object.getPkValue(), object.getDataEntityType().getName());
    }

    // ---------------------------------------------------------------- S1

    @Test
    void upgradeAppendsThePermissionItemsAboveVersionFive() {
        // 6.0.1 is above five, so the service is expected to add its five items.
        System.setProperty("kd.bos.version", "6.0.1");
        UpgradeResult result = Host.runUpgrade((IUpgradeService) ServiceFactory.getService("PermissionUpgradeService"), "1.0");
        assertTrue(result.isSuccess());
        assertEquals(5, Records.PERM_ITEMS.size());
        // Each item is an Object[]; the one whose slot 3 holds the given key must carry the listed
        // values in slots 0 to 2.
        Object[] item = Records.PERM_ITEMS.stream().filter(i -> "51DUPQU786ZV".equals(i[3])).findFirst().get();
        assertEquals(Arrays.asList("eafc_archive_box_info", "47150e89000000ac", "eafc_archive_box_info"), Arrays.asList(item).subList(0, 3));
    }

    @Test
    void upgradeSkipsAtVersionFiveOrAnUnreadableVersion() {
        // Nothing resets PERM_ITEMS between the two passes, so the empty check after the second
        // pass also proves the first wrote nothing; an unreadable version is treated like one not
        // above five.
        for (String version : new String[]{"5.0.3", "unknown"}) {
            System.setProperty("kd.bos.version", version);
            UpgradeResult result = Host.runUpgrade((IUpgradeService) ServiceFactory.getService("PermissionUpgradeService"), "1.0");
            assertTrue(result.isSuccess());
            assertTrue(Records.PERM_ITEMS.isEmpty());
        }
    }

    @Test
    void anUnknownServiceNameIsRefused() {
        // The factory throws instead of returning null, and its message starts with the requested
        // name in brackets.
        KDBizException e = assertThrows(KDBizException.class, () -> ServiceFactory.getService("NoSuchService"));
        assertEquals("[NoSuchService]对应的服务实现未找到", e.getMessage());
    }

    // ---------------------------------------------------------------- S2

    @Test
    void aBoxStatusGoesDownToItsVolumesAndBills() {
        // Everything starts at status 1. One call moving the box to 2 must reach the volume and
        // bill that point at it through eafc_box, and also the bill tied to it only by an
        // eafc_bill_box row.
        DynamicObject box = create("eafc_voucher_soft_box", "eafc_box_num", "B1", "fpy_storage_status", "1");
        DynamicObject volume = create("eafc_volume", "eafc_box", box.getPkValue(), "fpy_storage_status", "1");
        DynamicObject bill = create("eafc_base_bill", "eafc_box", box.getPkValue(), "fpy_storage_status", "1");
        DynamicObject linked = create("eafc_base_bill", "fpy_storage_status", "1");
        create("eafc_bill_box", "eafc_boxid", box.getPkValue(), "eafc_billid", linked.getPkValue());

        new StorageManageService().updateStorageStatus(Collections.singletonList((Long) box.getPkValue()), "1", "2");

        for (DynamicObject object : new DynamicObject[]{box, volume, bill, linked}) {
            assertEquals("2", reload(object).getString("fpy_storage_status"));
        }
    }

    @Test
    void aVolumeRollsUpToItsBoxOnlyWhenNoSiblingIsStillOut() {
        // The box, a linked bill and two volumes are all out (status 2); the file belongs to the
        // first volume through eafc_volume_relationid.
        DynamicObject box = create("eafc_voucher_soft_box", "fpy_storage_status", "2");
        DynamicObject linked = create("eafc_base_bill", "fpy_storage_status", "2");
        create("eafc_bill_box", "eafc_boxid", box.getPkValue(), "eafc_billid", linked.getPkValue());
        DynamicObject first = create("eafc_volume", "eafc_box", box.getPkValue(), "fpy_storage_status", "2");
        DynamicObject second = create("eafc_volume", "eafc_box", box.getPkValue(), "fpy_storage_status", "2");
        DynamicObject file = create("eafc_base_bill", "eafc_volume_relationid", first.getPkValue(), "fpy_storage_status", "2");
        StorageManageService service = new StorageManageService();

        // Storing the first volume brings its file to 1 but leaves the box at 2, because the
        // second volume is still at 2.
        service.updateStorageStatus(Collections.singletonList((Long) first.getPkValue()), "2", "1");
        assertEquals("1", reload(file).getString("fpy_storage_status"));
        assertEquals("2", reload(box).getString("fpy_storage_status"));

        // Once the last out volume is back, the box rolls up to 1.
        service.updateStorageStatus(Collections.singletonList((Long) second.getPkValue()), "2", "1");
        assertEquals("1", reload(box).getString("fpy_storage_status"));
    }

    @Test
    void storingOneVolumeLeavesItsBoxOutWhileAnotherVolumeIsOut() {
        // The same rule, reached through the storage-in list: submitting a bill whose only row
        // names one volume returns that volume, while its sibling keeps the box out.
        DynamicObject box = create("eafc_voucher_soft_box", "eafc_box_num", "B1", "fpy_storage_status", "2");
        DynamicObject back = create("eafc_volume", "eafc_box", box.getPkValue(), "fpy_storage_status", "2");
        create("eafc_volume", "eafc_box", box.getPkValue(), "fpy_storage_status", "2");
        // Built by hand rather than with create because the entry row has to be added before the
        // save.
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("fpy_storage_in");
        bill.set("billstatus", "1");
        bill.set("fpy_carrier_type", "2");
        bill.getDynamicObjectCollection("entryentity").addNew().set("fpy_related_id", back.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{bill});

        IFormView list = Host.openList("fpy_storage_in");
        Host.selectRows(list, bill.getPkValue());
        // Submit goes through the list toolbar, so the list plug-ins run with the selected bill.
        Host.clickItem(list, "submit");

        assertEquals("1", reload(back).getString("fpy_storage_status"));
        assertEquals("2", reload(box).getString("fpy_storage_status"));
    }

    @Test
    void aBillRollsUpToItsVolumeAndBox() {
        // The bill sits both in the box and in the volume, so a change on it can reach both; it is
        // stored as 1 while 3 is passed as the second argument, and the spread still happens.
        DynamicObject box = create("eafc_voucher_soft_box", "fpy_storage_status", "1");
        DynamicObject volume = create("eafc_volume", "eafc_box", box.getPkValue(), "fpy_storage_status", "1");
        DynamicObject bill = create("eafc_base_bill", "eafc_box", box.getPkValue(), "eafc_volume_relationid", volume.getPkValue(), "fpy_storage_status", "1");

        // Going out ("2") always spreads up.
        new StorageManageService().updateStorageStatus(Collections.singletonList((Long) bill.getPkValue()), "3", "2");

        assertEquals("2", reload(volume).getString("fpy_storage_status"));
        assertEquals("2", reload(box).getString("fpy_storage_status"));
    }

    @Test
    void storageInBillsAreNumberedPerDayAndCopyTheirRows() {
        // One storage-out record of store type 4 with a single row for box B1; passing it twice
        // makes two storage-in bills from the same source.
        DynamicObject out = BusinessDataServiceHelper.newDynamicObject("fpy_storage_manage");
        out.set("fpy_apply_no", "CKSQ_1");
        out.set("fpy_store_type", "4");
        out.getDynamicObjectCollection("entryentity").addNew().set("fpy_box_no", "B1");

        StorageManageService service = new StorageManageService();
        // Two bills on the same day are numbered with a four-digit daily sequence: RK_ plus
        // yyyyMMdd plus 0001, then 0002. The empty list afterwards must create nothing, so the
        // count stays 2.
        service.saveStorageIn(Arrays.asList(out, out));
        service.saveStorageIn(Collections.emptyList());

        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        DynamicObject[] bills = BusinessDataServiceHelper.load("fpy_storage_in", "billno", null);
        assertEquals(2, bills.length);
        assertEquals("RK_" + today + "0001", bills[0].getString("billno"));
        // The batch number is expected to equal the bill number; this is checked on the second
        // bill.
        assertEquals("RK_" + today + "0002", bills[1].getString("fpy_batch_no"));
        // Rows are copied with their box number and flagged 1, and the new bill starts in status
        // 1.
        DynamicObject row = bills[0].getDynamicObjectCollection("entryentity").get(0);
        assertEquals("B1", row.getString("fpy_box_no"));
        assertEquals("1", row.getString("fpy_storage_in_flag"));
        assertEquals("1", bills[0].getString("billstatus"));
    }

    // ---------------------------------------------------------------- S3, S4: the borrow sync

    /** A borrow of one file (way "1") that is still out, with its ledger and two extensions. */
    private DynamicObject[] borrow(String borrowNo, long endTime) {
        DynamicObject file = create("eafc_base_bill", "eafc_archivenum", "F-1");
        // The file's management status starts with one borrow outstanding, so a return shows up as
        // the count dropping to 0.
        create("eafc_archive_mgmt_status", "eafc_archive_id", file.getPkValue(), "eafc_archive_type", "1", "eafc_borrow_count", 1, "eafc_borrow_status", "2");
        // The apply is built by hand so that its entry row pointing at the file exists before the
        // save.
        DynamicObject apply = BusinessDataServiceHelper.newDynamicObject("eafc_aruse_borrow_apply");
        apply.set("eafc_borrow_no", borrowNo);
        apply.set("billstatus", "C");
        apply.set("eafc_borrow_way", "1");
        apply.getDynamicObjectCollection("eafc_entryentity").addNew().set("eafc_relation_fid1", file.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{apply});
        // Two extensions carry the borrow number in their originally field: the approved one (C)
        // is expected to close with the apply, and the draft (A) to stay untouched.
        DynamicObject approved = create("eafc_aruse_borrow_apply", "originally_eafc_borrow_no", borrowNo, "billstatus", "C");
        DynamicObject draft = create("eafc_aruse_borrow_apply", "originally_eafc_borrow_no", borrowNo, "billstatus", "A");
        DynamicObject ledger = create("fpy_borrow_manage", "eafc_borrow_no", borrowNo, "billstatus", "C", "eafc_end_time", new Date(endTime));
        // assertReturned reads this array by position, so the order apply, approved, draft,
        // ledger, file must not change.
        return new DynamicObject[]{apply, approved, draft, ledger, file};
    }

    /**
     * A return closes the apply, the approved extension and the ledger with F and leaves the draft
     * at A. It also records the whole days late as slippage, sets a return date, and sets the
     * file's borrow count to the given value.
     */
    private void assertReturned(DynamicObject[] borrow, int slippage, int borrowCount) {
        assertEquals("F", reload(borrow[0]).getString("billstatus"));
        assertEquals("F", reload(borrow[1]).getString("billstatus"));
        assertEquals("A", reload(borrow[2]).getString("billstatus"));
        DynamicObject ledger = reload(borrow[3]);
        assertEquals("F", ledger.getString("billstatus"));
        assertEquals(slippage, ledger.getInt("eafc_slippage"));
        assertTrue(ledger.getDate("eafc_return_date") != null);
        // Loaded through a filter on the file id because the status row has no place in the borrow
        // array.
        DynamicObject status = BusinessDataServiceHelper.load("eafc_archive_mgmt_status", "eafc_borrow_count",
                new kd.bos.orm.query.QFilter("eafc_archive_id", "=", borrow[4].getPkValue()).toArray())[0];
        assertEquals(borrowCount, status.getInt("eafc_borrow_count"));
    }

    @Test
    void voidingABorrowRecordReturnsTheBorrow() {
        // Due three days ago, so the expected slippage is 3 and the single borrow is counted down
        // from 1 to 0.
        DynamicObject[] borrow = borrow("JY-1", System.currentTimeMillis() - 3 * DAY);
        DynamicObject record = create("fpy_storage_manage", "fpy_store_type", "4", "fpy_apply_no", "JY-1", "billstatus", "1");

        IFormView list = Host.openList("fpy_storage_manage");
        Host.selectRows(list, record.getPkValue());
        // Voiding from the list sets the record to 3 and, for store type 4, syncs the borrow named
        // by fpy_apply_no.
        Host.clickItem(list, "tblinvalid");

        assertEquals("3", reload(record).getString("billstatus"));
        assertReturned(borrow, 3, 0);
    }

    @Test
    void voidingAnotherStoreTypeLeavesBorrowsAlone() {
        DynamicObject[] borrow = borrow("JY-2", System.currentTimeMillis());
        // Store type 1 instead of 4: the record is still voided, but the apply and ledger stay at
        // C.
        DynamicObject record = create("fpy_storage_manage", "fpy_store_type", "1", "fpy_apply_no", "JY-2", "billstatus", "1");

        Host.runOperation("fpy_storage_manage", "invalid", Collections.singletonList(record.getPkValue()));

        assertEquals("3", reload(record).getString("billstatus"));
        assertEquals("C", reload(borrow[0]).getString("billstatus"));
        assertEquals("C", reload(borrow[3]).getString("billstatus"));
    }

    @Test
    void submittingABorrowReturnReturnsTheBorrowOnlyForOpenBills() {
        // Due in two days; returning early gives slippage 0, not a negative value.
        DynamicObject[] borrow = borrow("JY-3", System.currentTimeMillis() + 2 * DAY);
        // A submit on a bill already in status 2 must not return the borrow.
        DynamicObject done = create("fpy_storage_in", "fpy_store_type", "4", "fpy_apply_no", "JY-3", "billstatus", "2");
        Host.runOperation("fpy_storage_in", "submit", Collections.singletonList(done.getPkValue()));
        assertEquals("C", reload(borrow[0]).getString("billstatus"));

        DynamicObject open = create("fpy_storage_in", "fpy_store_type", "4", "fpy_apply_no", "JY-3", "billstatus", "1");
        Host.runOperation("fpy_storage_in", "submit", Collections.singletonList(open.getPkValue()));

        // The open bill moves from 1 to 2, and its borrow is returned.
        assertEquals("2", reload(open).getString("billstatus"));
        assertReturned(borrow, 0, 0);
    }

    @Test
    void aBorrowReturnedOnSubmitAndAgainOnVoidIsCountedDownOnce() {
        // The ledger is due now, so the expected slippage is 0.
        DynamicObject[] borrow = borrow("JY-5", System.currentTimeMillis());
        // The file is out on another borrow too.
        DynamicObject status = reload(BusinessDataServiceHelper.load("eafc_archive_mgmt_status", "id",
                new kd.bos.orm.query.QFilter("eafc_archive_id", "=", borrow[4].getPkValue()).toArray())[0]);
        // The status row is loaded by id, reread in full and saved with count 2, so one return
        // must leave 1. The void after the submit must not count the same borrow down again.
        status.set("eafc_borrow_count", 2);
        SaveServiceHelper.save(new DynamicObject[]{status});
        DynamicObject in = create("fpy_storage_in", "fpy_store_type", "4", "fpy_apply_no", "JY-5", "billstatus", "1");
        Host.runOperation("fpy_storage_in", "submit", Collections.singletonList(in.getPkValue()));
        DynamicObject record = create("fpy_storage_manage", "fpy_store_type", "4", "fpy_apply_no", "JY-5", "billstatus", "1");
        Host.runOperation("fpy_storage_manage", "invalid", Collections.singletonList(record.getPkValue()));
        assertReturned(borrow, 0, 1);
    }

    // ---------------------------------------------------------------- S5

    @Test
    void theTaskVoidsOverdueRecordsAndReturnsTheirBorrows() {
        // The ledger is due 36 hours ago, while the record's own return date is a day past.
        DynamicObject[] borrow = borrow("JY-4", System.currentTimeMillis() - 36 * 60 * 60 * 1000L);
        Date past = new Date(System.currentTimeMillis() - DAY);
        // Only this record has store type 4 and an apply number, so only it has a borrow to sync.
        DynamicObject overdue = create("fpy_storage_manage", "billstatus", "1", "fpy_giveback", "1", "fpy_giveback_date", past,
                "fpy_store_type", "4", "fpy_apply_no", "JY-4");
        // Open and returnable but due tomorrow, so it is expected to stay at 1.
        DynamicObject notDue = create("fpy_storage_manage", "billstatus", "1", "fpy_giveback", "1",
                "fpy_giveback_date", new Date(System.currentTimeMillis() + DAY));
        // fpy_giveback 0 keeps an overdue record out of the task's sweep.
        DynamicObject noReturn = create("fpy_storage_manage", "billstatus", "1", "fpy_giveback", "0", "fpy_giveback_date", past);
        // Storage-in bills are swept too: an open overdue one is voided, while one already at 2 is
        // left alone.
        DynamicObject inOverdue = create("fpy_storage_in", "billstatus", "1", "fpy_giveback", "1", "fpy_giveback_date", past);
        DynamicObject inDone = create("fpy_storage_in", "billstatus", "2", "fpy_giveback", "1", "fpy_giveback_date", past);

        Host.runTask("kd.eafc.store.task.StorageOutAutoInvalidTask");

        assertEquals("3", reload(overdue).getString("billstatus"));
        // Voided records also get the automatic void reason written into fpy_invalid_reason.
        assertEquals("到期未出库，系统自动作废", reload(overdue).getString("fpy_invalid_reason"));
        assertEquals("1", reload(notDue).getString("billstatus"));
        assertEquals("1", reload(noReturn).getString("billstatus"));
        assertEquals("3", reload(inOverdue).getString("billstatus"));
        assertEquals("2", reload(inDone).getString("billstatus"));
        // The task's own sync does not touch the archives' borrow counts; 36 hours late rounds to 2 days.
        assertReturned(borrow, 2, 1);
    }
}
