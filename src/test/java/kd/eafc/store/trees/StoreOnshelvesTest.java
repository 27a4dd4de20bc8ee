/*
 * Exercises the on-shelves page that the box list opens with box ids and an org. It covers the
 * page's tree, limited to that org's stores, the section list, and the OK button that places the
 * boxes. Setup makes Store A for Org A and Store B for Org B, one shelf of 20 places with section1
 * at 0 of 10 used and section2 at 8 of 10 used, and two boxes of Org A. The tests check every
 * record that OK updates or adds, the refusals for a bad selection or too little room, and when OK
 * shows.
 */
package kd.eafc.store.trees;

import kd.eafc.store.TestRecords;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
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
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Host;
import standin.Store;

/** R3: putting boxes on a shelf section (fpy_store_onshelves), opened as the box list opens it. */
class StoreOnshelvesTest {
    private static final String TREE = "eafc_tree_viewap";
    private long org;
    private DynamicObject store;
    private long shelf;
    private long section1;
    private long section2;
    private long box1;
    private long box2;

    @BeforeEach
    void data() {
        Store.reset();
        org = StoreData.arcOrg("Org A");
        store = StoreData.store("Store A", org, "A区");
        // Store B belongs to another org and must not appear in a tree opened for Org A.
        StoreData.store("Store B", StoreData.arcOrg("Org B"), "B区");
        shelf = StoreData.shelf(StoreData.areaId(store, 0), "A柜01", 20);
        section1 = StoreData.section(shelf, "01-01", 10, 0);
        section2 = StoreData.section(shelf, "01-02", 10, 8);
        box1 = StoreData.box("B1", org);
        box2 = StoreData.box("B2", org);
    }

    /** Opens the page as the box list's shelve button does, and opens the sections of the shelf. */
    private IFormView openOnShelf(Object... boxIds) {
        Map<String, Object> params = new HashMap<>();
        params.put("eafc_archive_box_id", Arrays.asList(boxIds));
        // The org id limits the tree to that org's stores.
        params.put("eafc_arcorg.id", org);
        IFormView view = Host.openForm("fpy_store_onshelves", params);
        Host.expandTreeNode(view, TREE, "-1", "1:" + store.getPkValue());
        Host.expandTreeNode(view, TREE, "1:" + store.getPkValue(), "2:" + StoreData.areaId(store, 0));
        // Expanding the store and then the area creates the shelf node, and clicking that node
        // opens the section list and shows OK.
        Host.clickTreeNode(view, TREE, "2:" + StoreData.areaId(store, 0), "3:" + shelf);
        return view;
    }

    private static IFormView list(IFormView view) {
        List<FormView> children = Host.children(view);
        return children.get(children.size() - 1);
    }

    private static List<Object> pks(IFormView list) {
        return Host.rows(list).stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    private static long count(String entity, String field, Object value) {
        // Counts the records whose field equals value, loading only their ids.
        return BusinessDataServiceHelper.load(entity, "id", new QFilter(field, "=", value).toArray()).length;
    }

    @Test
    void okPutsTheBoxesOnTheSelectedSection() {
        // These archive records point at the boxes: a volume for box1, and for box2 a base bill,
        // an invoice and a bill-box relation that holds the bill id as text.
        long volume = (Long) TestRecords.create("eafc_volume", "eafc_box", box1).getPkValue();
        long bill = (Long) TestRecords.create("eafc_base_bill", "eafc_box", box2).getPkValue();
        long invoice = (Long) TestRecords.create("eafc_invoice", "eafc_box", box2).getPkValue();
        long relation = (Long) TestRecords.create("eafc_bill_box", "eafc_boxid", box2, "eafc_billid", String.valueOf(bill)).getPkValue();

        IFormView view = openOnShelf(box1, box2);
        TreeView tree = view.getControl(TREE);
        assertEquals(Collections.singletonList("1:" + store.getPkValue()),
                tree.getNodes().get(0).getChildren().stream().map(n -> n.getId()).collect(Collectors.toList()));
        assertEquals(Boolean.TRUE, ((FormView) view).getVisible("btnok"));
        IFormView sections = list(view);
        assertEquals(Arrays.asList(section1, section2), pks(sections));
        // The location search filters the open section list in place, here down to section1 alone.
        Host.search(view, "eafc_loc_searchap", "01-01");
        assertEquals(Collections.singletonList(section1), pks(sections));

        Host.selectRows(sections, section1);
        Host.click(view, "btnok");

        assertTrue(Host.isClosed(view));
        assertEquals("eafc_onshelves", Host.closedCallBacks(view.getParentView()).get(0).getReturnData());
        DynamicObject section = StoreData.load("eafc_floor_config_base", section1);
        // Worked numbers: section1 goes from 0 to 2 used and idle 8, with box rows B1 and B2 in
        // the order passed. The shelf goes from 0 to 2 used and its idle from 20 to 18, and the
        // shelf's second entry row holds box2's id.
        assertEquals(2, section.getInt("eafc_box_used"));
        assertEquals(8, section.getInt("eafc_box_idle"));
        assertEquals(Arrays.asList("B1", "B2"), section.getDynamicObjectCollection("eafc_entryentity").stream()
                .map(row -> row.getString("eafc_box_no")).collect(Collectors.toList()));
        DynamicObject shelfObject = StoreData.load("eafc_shelf_config", shelf);
        assertEquals(2, shelfObject.getInt("eafc_box_used"));
        assertEquals(18, shelfObject.getInt("eafc_box_idle"));
        assertEquals(box2, shelfObject.getDynamicObjectCollection("eafc_entryentity").get(1).getLong("eafc_box_fid"));
        // Shelving sets the section as the location on both boxes and on every archive record tied
        // to them.
        for (Object[] located : new Object[][]{{"eafc_voucher_soft_box", box1}, {"eafc_voucher_soft_box", box2},
                {"eafc_volume", volume}, {"eafc_base_bill", bill}, {"eafc_invoice", invoice}, {"eafc_bill_box", relation}}) {
            assertEquals(section1, StoreData.load((String) located[0], located[1]).getLong("eafc_shelf_location_obj.id"));
        }
        assertEquals("1", StoreData.load("eafc_voucher_soft_box", box1).getString("eafc_box_status"));
        // The shelving log: the volume of box 1, the base bill of box 2; behaviour data for the bill and the invoice.
        assertEquals(1, count("fpy_paperdoc_log", "fpy_archive_id", volume));
        assertEquals(1, count("fpy_paperdoc_log", "fpy_archive_id", bill));
        // The log is loaded unfiltered, and its first row carries the section as its location.
        assertEquals(section1, BusinessDataServiceHelper.load("fpy_paperdoc_log", "id", null)[0].getLong("fpy_location.id"));
        assertEquals(1, count("fpy_behavior_log", "fpy_archive_id", bill));
        assertEquals(1, count("fpy_behavior_log", "fpy_archive_id", invoice));
    }

    @Test
    void okChecksTheSelectionAndTheSectionsRoom() {
        // A third box means three boxes against the 2 free places in section2.
        long box3 = StoreData.box("B3", org);
        IFormView view = openOnShelf(box1, box2, box3);
        IFormView sections = list(view);
        // Each click is one refused case, and the tips are checked together afterwards. The cases
        // are: nothing selected; section2 too small for three boxes, since 8+3 exceeds 10; and
        // section1 saved again with enable "2", which gives the disabled message.
        Host.click(view, "btnok");
        Host.selectRows(sections, section2);
        Host.click(view, "btnok");
        TestRecords.create("eafc_floor_config_base", "id", section1, "number", "01-01", "enable", "2", "eafc_shelf_fid", shelf,
                "eafc_box_total", 10, "eafc_box_idle", 10);
        Host.selectRows(sections, section1);
        Host.click(view, "btnok");
        assertEquals(Arrays.asList("请选择一条层节数据", "所选层节容量不足请重新选择", "所选层节容量已被禁用请重新选择"), Host.messages(view, "tip"));
        assertFalse(Host.isClosed(view));
        // Every attempt was refused, so box1 has no location.
        assertEquals(0, StoreData.load("eafc_voucher_soft_box", box1).getLong("eafc_shelf_location_obj.id"));

        // Two boxes fill the last two places: the section reads full ("0") and takes no more.
        IFormView again = openOnShelf(box1, box2);
        Host.selectRows(list(again), section2);
        Host.click(again, "btnok");
        assertEquals("0", StoreData.load("eafc_floor_config_base", section2).getString("enable"));
        IFormView third = openOnShelf(box3);
        Host.selectRows(list(third), section2);
        Host.click(third, "btnok");
        assertEquals(Collections.singletonList("所选层节容量已满请重新选择"), Host.messages(third, "tip"));
    }

    @Test
    void theTreeOpensListsAndOkNeedsAList() {
        Map<String, Object> params = new HashMap<>();
        params.put("eafc_archive_box_id", Collections.singletonList(box1));
        params.put("eafc_arcorg.id", org);
        IFormView view = Host.openForm("fpy_store_onshelves", params);
        // With no list open, OK is hidden, and clicking it anyway throws.
        assertEquals(Boolean.FALSE, ((FormView) view).getVisible("btnok"));
        KDBizException refused = assertThrows(KDBizException.class, () -> Host.click(view, "btnok"));
        assertEquals("请先点击树状结构节点以打开列表页面", refused.getMessage());
        Host.clickTreeNode(view, TREE, "-1", "1:" + store.getPkValue());
        // A store node opens a shelf list, and OK stays hidden on it; only a section list shows
        // OK.
        assertEquals(Collections.singletonList(shelf), pks(list(view)));
        assertEquals(Boolean.FALSE, ((FormView) view).getVisible("btnok"));
        // Searching a shelf name with the tree search focuses A柜01 and opens its sections, which
        // makes OK visible.
        Host.search(view, "eafc_searchap", "A柜");
        assertEquals(Arrays.asList(section1, section2), pks(list(view)));
        assertEquals(Boolean.TRUE, ((FormView) view).getVisible("btnok"));
        Host.search(view, "eafc_searchap", "C柜");
        assertEquals(Collections.singletonList("已完成搜索,没有找到搜索项。"), Host.messages(view, "tip"));
    }
}
