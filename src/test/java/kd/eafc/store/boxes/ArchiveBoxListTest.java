/*
 * Exercises the box list eafc_voucher_soft_box as it is embedded in the shelving page's tabs:
 * PZ_TAB2 shows boxes not yet shelved, and PZ_TAB3 shows shelved ones. Tests build an org,
 * categories, boxes, shelves and sections with BoxData, then click toolbar items or links through
 * Host and answer confirmations. They then check which rows are still listed and which child pages
 * opened with which parameters. They also check what was written to boxes, their contents,
 * capacity holders, relation rows, logs and the box number cache. Messages are collected per kind,
 * in the order they were shown.
 */
package kd.eafc.store.boxes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Host;
import standin.Store;

/** B1: the box list of the shelving page's tabs. */
class ArchiveBoxListTest {
    /**
     * Category ids by code; org below is the org every box made through box() belongs to.
     */
    private Map<String, Long> business;
    private long org;

    @BeforeEach
    void data() {
        Store.reset();
        business = BoxData.categories();
        org = BoxData.save("eafc_arc_org", "number", "A", "name", "Org A");
    }

    /** Opens the box list of a tab as the shelving page embeds it. */
    private static IFormView openTab(String tab) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("eafc_voucher_soft_box");
        Map<String, Object> params = new HashMap<>();
        // The tab id decides which boxes the list shows, and CUS_TYPE marks the list as the
        // shelving page's embedded list.
        params.put("FILTER_UNIQUE_ID_CACHE", tab);
        params.put("CUS_TYPE", "BoxOnOffForm");
        parameter.setCustomParams(params);
        return Host.open(parameter);
    }

    /**
     * Primary keys of the rows the list currently shows, in display order.
     */
    private static List<Object> pks(IFormView list) {
        return Host.rows(list).stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    /**
     * Puts the org in front of the extra fields, so every box made here shares one org.
     */
    private long box(String bus, String number, Object... more) {
        return BoxData.box(business.get(bus), number, BoxData.concat(new Object[]{"eafc_arcorg", org}, more));
    }

    /**
     * Number of rows of the entity whose field equals the value.
     */
    private static long count(String entity, String field, Object value) {
        return BusinessDataServiceHelper.load(entity, "id", new QFilter(field, "=", value).toArray()).length;
    }

    @Test
    void shelvesTheSelectedBoxesOfTheToShelveTab() {
        long voucherBox = box("PZ", "PZ-1");
        long receiptBox = box("HD", "HD-1");
        box("FP", "FP-1");
        // PZ-2 is placed on a section right away, so it belongs to the shelved tab and must not
        // show here.
        BoxData.section(org, 10, box("PZ", "PZ-2"));
        // Store, area, shelf and section form the location tree; the shelf and the section both
        // start with 10 idle places out of 10.
        long store = BoxData.save("eafc_store_config_base", "number", "S1", "name", "S1", "enable", "1", "fpy_arctrlstrategy", "2");
        DynamicObject storeObject = BoxData.load("eafc_store_config_base", store);
        storeObject.getDynamicObjectCollection("eafc_entryentity").addNew().set("eafc_area_name", "A区");
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{storeObject});
        // Links the store to the org that the boxes and the on-shelf page are given.
        BoxData.save("fpy_rel_arcorgdata", "fpy_formid", "eafc_store_config_base", "fpy_data_pk", store, "fpy_arcorg_pk", org);
        long area = BoxData.load("eafc_store_config_base", store).getDynamicObjectCollection("eafc_entryentity").get(0).getLong("id");
        long shelf = BoxData.save("eafc_shelf_config", "billno", "B柜", "eafc_shelf_name", "B柜", "eafc_shelf_status", "1",
            "eafc_area_fid", area, "eafc_box_total", 10, "eafc_box_idle", 10);
        long section = BoxData.save("eafc_floor_config_base", "number", "02-01", "name", "02-01", "enable", "1",
            "eafc_shelf_fid", shelf, "eafc_box_total", 10, "eafc_box_idle", 10);

        IFormView list = openTab("PZ_TAB2");
        // Vouchers with the businesses boxed with them (FP is boxed alone), not yet on a shelf.
        assertEquals(Arrays.asList(voucherBox, receiptBox), pks(list));
        FormView view = (FormView) list;
        // On this tab only on-shelf is offered, and exactly the two location columns and the file
        // count report visible flag 0.
        assertEquals(Boolean.FALSE, view.getVisible("eafc_offshelf"));
        assertEquals(Boolean.TRUE, view.getVisible("eafc_onshelf"));
        BillList grid = list.getControl("billlistap");
        assertEquals(Arrays.asList("eafc_shelf_location_obj.number", "eafc_shelf_location_obj.name", "eafc_billcount"),
            grid.getShowListColumns().stream().filter(c -> c.getVisible() == 0).map(IListColumn::getListFieldKey)
                .collect(Collectors.toList()));
        // Opening the list leaves true under this key in the parent's page cache.
        assertEquals("true", list.getParentView().getPageCache().get("EAFC_APPLY_REFRESH_PAGE_TABS_CACHE"));

        Host.selectRows(list, voucherBox, receiptBox);
        Host.clickItem(list, "eafc_onshelf");
        // On-shelf opens a picker that receives the selected box ids in order and the org id.
        IFormView onShelf = Host.children(list).get(0);
        assertEquals("fpy_store_onshelves", onShelf.getFormShowParameter().getFormId());
        assertEquals(Arrays.asList(voucherBox, receiptBox), onShelf.getFormShowParameter().getCustomParam("eafc_archive_box_id"));
        assertEquals(org, onShelf.getFormShowParameter().getCustomParam("eafc_arcorg.id"));
        // Tree node ids take the form level:id, with -1 as the root: 1 is a store, 2 an area, 3 a
        // shelf. Clicking the shelf opens its section list as the newest child.
        Host.expandTreeNode(onShelf, "eafc_tree_viewap", "-1", "1:" + store);
        Host.expandTreeNode(onShelf, "eafc_tree_viewap", "1:" + store, "2:" + area);
        Host.clickTreeNode(onShelf, "eafc_tree_viewap", "2:" + area, "3:" + shelf);
        IFormView sections = Host.children(onShelf).get(Host.children(onShelf).size() - 1);
        Host.selectRows(sections, section);
        // Confirming shelves both boxes: the list shows success, the tab reloads empty, and the
        // box points at the chosen section.
        Host.click(onShelf, "btnok");

        assertEquals(Collections.singletonList("上架成功"), Host.messages(list, "success"));
        assertEquals(Collections.emptyList(), pks(list));
        assertEquals(section, BoxData.load("eafc_voucher_soft_box", voucherBox).getLong("eafc_shelf_location_obj.id"));
    }

    @Test
    void takesShelvedBoxesOffAfterAConfirm() {
        long pz = box("PZ", "PZ-1");
        long section = BoxData.section(org, 10, pz);
        long shelf = BoxData.load("eafc_floor_config_base", section).getLong("eafc_shelf_fid");
        long volume = BoxData.save("eafc_volume", "eafc_box", pz, "eafc_shelf_location_obj", section);
        long bill = BoxData.save("eafc_base_bill", "eafc_box", pz, "eafc_shelf_location_obj", section);
        long invoice = BoxData.save("eafc_invoice", "eafc_box", pz, "eafc_shelf_location_obj", section);
        // One box on a section of capacity 10, with a volume, bill, invoice and relation row all
        // pointing at the same location.
        long relation = BoxData.save("eafc_bill_box", "eafc_boxid", pz, "eafc_billid", bill, "eafc_shelf_location_obj", section);

        IFormView list = openTab("PZ_TAB3");
        assertEquals(Collections.singletonList(pz), pks(list));
        Host.selectRows(list, pz);
        Host.clickItem(list, "eafc_offshelf");
        // Off-shelf asks first, and the question gives the number of selected rows.
        assertEquals(Collections.singletonList("下架选中的1条记录无法恢复，确认下架该记录？"), Host.messages(list, "confirm"));
        Host.answerConfirm(list, true);

        assertEquals(Collections.emptyList(), pks(list));
        DynamicObject boxObject = BoxData.load("eafc_voucher_soft_box", pz);
        // Off-shelf sets the box status to 2 and clears its location. Both section and shelf go
        // back from 1 used and 9 idle to 0 used and 10 idle, with their entry lists emptied.
        assertEquals("2", boxObject.getString("eafc_box_status"));
        assertNull(boxObject.getDynamicObject("eafc_shelf_location_obj"));
        for (String entity : new String[]{"eafc_floor_config_base", "eafc_shelf_config"}) {
            DynamicObject holder = BoxData.load(entity, entity.equals("eafc_shelf_config") ? shelf : section);
            assertEquals(0, holder.getInt("eafc_box_used"), entity);
            assertEquals(10, holder.getInt("eafc_box_idle"), entity);
            assertTrue(holder.getDynamicObjectCollection("eafc_entryentity").isEmpty(), entity);
        }
        // Everything that shared the box's location loses it too.
        for (Object[] located : new Object[][]{{"eafc_volume", volume}, {"eafc_base_bill", bill}, {"eafc_invoice", invoice},
                {"eafc_bill_box", relation}}) {
            assertNull(BoxData.load((String) located[0], (Long) located[1]).getDynamicObject("eafc_shelf_location_obj"));
        }
        // The off-shelf log goes against the volumes of the box.
        assertEquals(1, count("fpy_paperdoc_log", "fpy_archive_id", volume));
        assertEquals(0, count("fpy_paperdoc_log", "fpy_archive_id", bill));
        // The single log is written with way 2.
        assertEquals("2", BusinessDataServiceHelper.load("fpy_paperdoc_log", "id", null)[0].getString("fpy_way"));
    }

    @Test
    void unbindsAndDeletesTheSelectedBoxesAfterAConfirm() {
        long volumeBox = box("PZ", "PZ-1");
        long fileBox = box("HD", "HD-1");
        // The PZ box holds a volume carrying the box number, the HD box holds bills and an
        // invoice, and the voucher starts at box status 3.
        long volume = BoxData.save("eafc_volume", "eafc_box", volumeBox, "eafc_boxnumber", "PZ-1", "eafc_box_serialno", 1);
        long bill = BoxData.billInBox(fileBox, business.get("HD"), 1);
        long invoice = BoxData.save("eafc_invoice", "eafc_box", fileBox, "eafc_box_no", "HD-1");
        long voucher = BoxData.save("eafc_voucher", "eafc_box", volumeBox, "eafc_box_no", "PZ-1", "eafc_box_status", "3");
        // The bill is also in another box: it stays boxed there.
        long shared = BoxData.billInBox(fileBox, business.get("HD"), 2);
        BoxData.save("eafc_bill_box", "eafc_boxid", box("HD", "HD-2"), "eafc_billid", shared);
        // A cached box number for the HD box, which the unbind is expected to evict.
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("eafc_arc_meta_gen")
            .put("ARCHIVE_BOX_NUM_" + fileBox, "HD-1", 3600);

        IFormView list = openTab("PZ_TAB2");
        Host.selectRows(list, volumeBox, fileBox);
        Host.clickItem(list, "eafc_unbind");
        // The confirmation gives the number of selected boxes.
        assertEquals(Collections.singletonList("已选择2个档案盒，解绑后档案盒会自动删除,是否继续执行？"), Host.messages(list, "confirm"));
        Host.answerConfirm(list, true);

        assertEquals(Collections.singletonList("解绑盒号成功"), Host.messages(list, "success"));
        assertNull(BoxData.load("eafc_voucher_soft_box", volumeBox));
        assertNull(BoxData.load("eafc_voucher_soft_box", fileBox));
        // The volume loses both its box link and its box number text.
        DynamicObject volumeObject = BoxData.load("eafc_volume", volume);
        assertEquals(0L, volumeObject.getLong("eafc_box"));
        assertEquals("", volumeObject.getString("eafc_boxnumber"));
        // Both bills lose eafc_box; the one still related to HD-2 gets status 2, the other gets 1.
        for (long file : new long[]{bill, shared}) {
            assertEquals(0L, BoxData.load("eafc_base_bill", file).getLong("eafc_box"));
            assertEquals(file == shared ? "2" : "1", BoxData.load("eafc_base_bill", file).getString("eafc_box_status"));
        }
        assertEquals(0L, BoxData.load("eafc_invoice", invoice).getLong("eafc_box"));
        // The voucher is unboxed and goes from box status 3 back to 1.
        assertEquals(Arrays.asList(0L, "1"), Arrays.asList(BoxData.load("eafc_voucher", voucher).getLong("eafc_box"), BoxData.load("eafc_voucher", voucher).getString("eafc_box_status")));
        // Relation rows of the deleted box are removed, while the shared bill keeps its row for
        // HD-2.
        assertEquals(0, count("eafc_bill_box", "eafc_boxid", fileBox));
        assertEquals(1, count("eafc_bill_box", "eafc_billid", shared));
        assertNull(CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("eafc_arc_meta_gen").get("ARCHIVE_BOX_NUM_" + fileBox));
        // Unbind logs: the volume of the first box, the bills of the second.
        // A selection holding any volume logs only the volumes.
        assertEquals(1, BusinessDataServiceHelper.load("fpy_paperdoc_log", "id", new QFilter("fpy_way", "=", "3").toArray()).length);
        assertEquals(1, count("fpy_paperdoc_log", "fpy_archive_id", volume));
    }

    @Test
    void refusesShelvingOffShelvingUnbindingAndDeletingWhatMayNotMove() {
        long free = box("PZ", "PZ-1");
        long shelved = box("PZ", "PZ-2");
        BoxData.section(org, 10, shelved);
        long out = box("PZ", "PZ-3", "fpy_storage_status", "2");
        long otherOrg = BoxData.box(business.get("PZ"), "PZ-4", "eafc_arcorg", BoxData.save("eafc_arc_org", "name", "Org B"));
        long outFile = box("DY", "DY-1");
        BoxData.billInBox(outFile, business.get("DY"), 1, "fpy_storage_status", "2");
        // eafc_book 2 marks the box as holding volumes, which blocks its deletion.
        long withVolumes = box("PZ", "PZ-5", "eafc_book", 2);

        // Each refusal below is a tip and changes no data: on-shelf of an out box, on-shelf across
        // two orgs, off-shelf of an unshelved box, and deletion of a box with volumes.
        IFormView list = openTab("PZ_TAB2");
        Host.selectRows(list, out);
        Host.clickItem(list, "eafc_onshelf");
        Host.selectRows(list, free, otherOrg);
        Host.clickItem(list, "eafc_onshelf");
        Host.selectRows(list, free);
        Host.clickItem(list, "eafc_offshelf");
        Host.selectRows(list, withVolumes);
        Host.clickItem(list, "tbldel");
        assertEquals(Arrays.asList("存在已出库的盒子，不允许上架", "请选择同一组织下的数据", "请选择已上架数据",
            "盒号为：PZ-5存在绑定的案卷，不支持删除"), Host.messages(list, "tip"));

        // A box whose file is out gets a message dialog listing its box number, for both on-shelf
        // and unbind; the selection carries over to the second click.
        Host.selectRows(list, outFile);
        Host.clickItem(list, "eafc_onshelf");
        Host.clickItem(list, "eafc_unbind");
        assertEquals(Arrays.asList("盒内存在已出库文件,请检查以下盒号\n[DY-1]",
            "存在已出库的盒子或文件,请检查以下盒内文件或盒子是否出库，盒号如下\n[DY-1]"), Host.messages(list, "message"));

        // On the shelved tab, on-shelf, delete and unbind of a shelved box are all refused with
        // tips.
        IFormView shelvedList = openTab("PZ_TAB3");
        Host.selectRows(shelvedList, shelved);
        Host.clickItem(shelvedList, "eafc_onshelf");
        Host.clickItem(shelvedList, "tbldel");
        Host.clickItem(shelvedList, "eafc_unbind");
        Host.answerConfirm(shelvedList, true);
        assertEquals(Arrays.asList("请选择未上架的数据", "盒号为：PZ-2的盒子已上架，不支持已上架的盒子删除", "存在已上架的数据，不允许解绑"),
            Host.messages(shelvedList, "tip"));
        // None of the refused clicks opened a picker or a confirmation, and no refused box was
        // deleted.
        assertTrue(Host.children(list).isEmpty() && Host.messages(list, "confirm").isEmpty());
        assertTrue(BoxData.load("eafc_voucher_soft_box", shelved) != null && BoxData.load("eafc_voucher_soft_box", withVolumes) != null);

        // An unshelved box with no volumes is deleted straight away, without a confirmation.
        Host.selectRows(list, free);
        Host.clickItem(list, "tbldel");
        assertNull(BoxData.load("eafc_voucher_soft_box", free));
    }

    @Test
    void printsOpensScanPagesAndFollowsHyperlinks() throws Exception {
        long pz = box("PZ", "PZ-1");
        long shelved = box("PZ", "PZ-2");
        long section = BoxData.section(org, 10, shelved);
        IFormView list = openTab("PZ_TAB2");

        // Printing a cover with nothing selected gives a tip. Printing the ridge of a selected box
        // yields a file path whose contents name the ridge template.
        Host.clickItem(list, "eafc_print_box_cover");
        Host.selectRows(list, pz);
        Host.clickItem(list, "eafc_print_box_ridge");
        assertEquals(Collections.singletonList("请选择要执行的数据。"), Host.messages(list, "tip"));
        String url = Host.messages(list, "url").get(0);
        assertTrue(Files.readAllLines(Paths.get(url)).contains("template: eafc_voucher_ridge_box_prt"));

        // Scan on-shelf opens the scan page with its own item key as the source parameter.
        Host.clickItem(list, "eafc_scan_on");
        IFormView scan = Host.children(list).get(0);
        assertEquals("eafc_scan_onshelfs", scan.getFormShowParameter().getFormId());
        assertEquals("eafc_scan_on", scan.getFormShowParameter().getCustomParam("source"));
        Host.close(scan);

        // The box number link opens the detail form with the id as a string; the detail is the
        // list's second child, after the scan page.
        Host.clickHyperlink(list, pz, "eafc_box_num");
        IFormView detail = Host.children(list).get(1);
        assertEquals("eafc_archive_box_info", detail.getFormShowParameter().getFormId());
        assertEquals(String.valueOf(pz), detail.getFormShowParameter().getCustomParam("archiveBoxId"));
        // The box name link ends in the jump-failed message instead of opening a page.
        Host.clickHyperlink(list, pz, "eafc_box_name");
        assertEquals(Collections.singletonList("数据原因,跳转失败!"), Host.messages(list, "message"));

        IFormView shelvedList = openTab("PZ_TAB3");
        // On the shelved tab, the location name link opens the ground page for the box's section
        // and leaves the list open.
        Host.clickHyperlink(shelvedList, shelved, "eafc_shelf_location_obj_name");
        IFormView ground = Host.children(shelvedList).get(0);
        assertEquals("eafc_archive_ground", ground.getFormShowParameter().getFormId());
        assertEquals(section, ground.getFormShowParameter().getCustomParam("eafc_floor_config_base_id"));
        assertFalse(Host.isClosed(shelvedList));
    }
}
