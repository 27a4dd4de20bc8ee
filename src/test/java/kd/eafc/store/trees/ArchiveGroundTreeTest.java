/*
 * Exercises the archive ground form: its tree of stores, areas and shelves, the list that a tree
 * node opens, and the on-shelves button that places the passed boxes on one selected section. Each
 * test starts from a reset store and a blanked tree cache. It then builds one org with Store A,
 * one area, two shelves of 20 places, two sections of 10 places and two boxes. The tests drive the
 * form through Host and check the records that were saved.
 */
package kd.eafc.store.trees;

import kd.eafc.store.TestRecords;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.list.IListView;
import kd.bos.mvc.form.FormView;
import kd.eafc.store.formplugin.store.ArchiveGroundTreeFormPlugin;
import standin.Host;
import standin.Store;

/** R2: the archive ground tree (stores, areas and shelves cached per org) and putting boxes on a section. */
class ArchiveGroundTreeTest {
    private static final String TREE = "eafc_treeview";
    private DynamicObject store;
    private long shelf1;
    private long shelf2;
    /**
     * section1 starts at 0 of 10 used. section2 starts at 9 of 10 used, so the two passed boxes do
     * not fit there.
     */
    private long section1;
    private long section2;
    private long box1;
    private long box2;

    @BeforeEach
    void data() {
        Store.reset();
        // The tree is cached per org for ten minutes; a run starts with no cached tree.
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("eafc").put(ArchiveGroundTreeFormPlugin.getCacheKey(), "", 600);
        long org = StoreData.arcOrg("Org A");
        store = StoreData.store("Store A", org, "A区");
        shelf1 = StoreData.shelf(StoreData.areaId(store, 0), "A柜01", 20);
        shelf2 = StoreData.shelf(StoreData.areaId(store, 0), "A柜02", 20);
        section1 = StoreData.section(shelf1, "01-01", 10, 0);
        section2 = StoreData.section(shelf1, "01-02", 10, 9);
        box1 = StoreData.box("B1", org);
        box2 = StoreData.box("B2", org);
    }

    /**
     * Opens the archive ground form with one custom parameter, the way a caller passes box ids or
     * a section id.
     */
    private static IFormView open(String key, Object value) {
        Map<String, Object> params = new HashMap<>();
        params.put(key, value);
        return Host.openForm("eafc_archive_ground", params);
    }

    private static IListView list(IFormView view) {
        List<FormView> children = Host.children(view);
        // The list for the last clicked node is the newest child view, so it is the last element.
        return (IListView) children.get(children.size() - 1);
    }

    @Test
    void onShelvesPutsThePassedBoxesOnTheSelectedSection() {
        IFormView view = open("eafc_archive_box_id", Arrays.asList(box1, box2));
        TreeView tree = view.getControl(TREE);
        assertEquals("Store A", tree.getNodes().get(0).getText());
        // The path goes from the root store node to its first area and then to that area's second
        // shelf. Shelves appear in the order they were created.
        assertEquals("A柜02", tree.getNodes().get(0).getChildren().get(0).getChildren().get(1).getText());

        // Clicking a shelf node opens that shelf's section list, whose bill form is
        // eafc_floor_config_base.
        Host.clickTreeNode(view, TREE, String.valueOf(StoreData.areaId(store, 0)), String.valueOf(shelf1));
        IListView sections = list(view);
        assertEquals("eafc_floor_config_base", sections.getBillFormId());
        Host.selectRows(sections, section1);
        Host.click(view, "eafc_onshelves");

        assertTrue(Host.isClosed(view));
        assertEquals("eafc_onshelves", Host.closedCallBacks(view.getParentView()).get(0).getReturnData());
        DynamicObject section = StoreData.load("eafc_floor_config_base", section1);
        // Worked numbers: section1 had 0 of 10 used, so two boxes give used 0+2=2 and idle 10-2=8.
        // They also add two entry rows on the section and two on shelf1, and shelf1's idle drops
        // from 20 to 18.
        assertEquals(2, section.getInt("eafc_box_used"));
        assertEquals(8, section.getInt("eafc_box_idle"));
        assertEquals(2, section.getDynamicObjectCollection("eafc_entryentity").size());
        assertEquals(2, StoreData.load("eafc_shelf_config", shelf1).getDynamicObjectCollection("eafc_entryentity").size());
        assertEquals(18, StoreData.load("eafc_shelf_config", shelf1).getInt("eafc_box_idle"));
        DynamicObject box = StoreData.load("eafc_voucher_soft_box", box2);
        assertEquals(section1, box.getLong("eafc_shelf_location_obj.id"));
        // The box status changes from "2", the value StoreData creates boxes with, to "1" once the
        // box is shelved.
        assertEquals("1", box.getString("eafc_box_status"));
    }

    @Test
    void onShelvesChecksTheListTheSelectionAndTheRoom() {
        IFormView view = open("eafc_archive_box_id", Arrays.asList(box1, box2));
        // Each click below is a separate refused case, and the tips are checked together at the
        // end in order. The cases are: no list open; a shelf list instead of a section list; a
        // section list with no selection; section2 with 9 of 10 used given two boxes; and section2
        // saved again as 10 of 10 used.
        Host.click(view, "eafc_onshelves");
        Host.clickTreeNode(view, TREE, String.valueOf(store.getPkValue()), String.valueOf(StoreData.areaId(store, 0)));
        assertEquals("eafc_shelf_config", list(view).getBillFormId());
        Host.click(view, "eafc_onshelves");
        Host.clickTreeNode(view, TREE, "", String.valueOf(shelf1));
        Host.click(view, "eafc_onshelves");
        Host.selectRows(list(view), section2);
        Host.click(view, "eafc_onshelves");
        // Saving a record under section2's id with 10 of 10 used makes the next click meet the
        // full-section case instead of the too-small case.
        TestRecords.create("eafc_floor_config_base", "id", section2, "number", "01-02", "enable", "1", "eafc_shelf_fid", shelf1,
                "eafc_box_total", 10, "eafc_box_used", 10);
        Host.click(view, "eafc_onshelves");
        assertEquals(Arrays.asList("请选中层节上架", "请选中层节上架", "请选择一条层节数据", "所选层节容量不足请重新选择", "所选层节容量已满请重新选择"),
                Host.messages(view, "tip"));
        assertFalse(Host.isClosed(view));
        // Every attempt was refused, so box1 still has no location and the view stays open.
        assertNull(StoreData.load("eafc_voucher_soft_box", box1).getDynamicObject("eafc_shelf_location_obj"));
    }

    @Test
    void eachNodeListsOnlyWhatLiesUnderIt() {
        // A second store under another org, with its own shelf and section, must stay out of Store
        // A's lists.
        DynamicObject other = StoreData.store("Store B", StoreData.arcOrg("Org B"), "B区");
        long otherShelf = StoreData.shelf(StoreData.areaId(other, 0), "B柜01", 20);
        StoreData.section(otherShelf, "B01-01", 10, 0);
        IFormView view = Host.openForm("eafc_archive_ground");
        Host.clickTreeNode(view, TREE, "", String.valueOf(store.getPkValue()));
        // A store node lists the shelves of its areas, an area node lists its own shelves, and a
        // shelf node lists its sections. Each list holds only what lies under that node.
        assertEquals(Arrays.asList(shelf1, shelf2), pks(list(view)));
        Host.clickTreeNode(view, TREE, String.valueOf(other.getPkValue()), String.valueOf(StoreData.areaId(other, 0)));
        assertEquals(Collections.singletonList(otherShelf), pks(list(view)));
        Host.clickTreeNode(view, TREE, String.valueOf(StoreData.areaId(store, 0)), String.valueOf(shelf1));
        assertEquals(Arrays.asList(section1, section2), pks(list(view)));
    }

    private static List<Object> pks(IListView list) {
        return Host.rows(list).stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    @Test
    void searchJumpAndTheCachedTree() {
        // Opening the form with a section id focuses that section's shelf in the tree and
        // preselects the section in the list.
        IFormView view = open("eafc_floor_config_base_id", section2);
        IListView sections = list(view);
        assertEquals(String.valueOf(shelf1), ((TreeView) view.getControl(TREE)).getTreeState().getFocusNodeId());
        assertEquals(Collections.singletonList(section2), Arrays.asList(sections.getSelectedRows().getPrimaryKeyValues()));

        // Searching a shelf name moves the focus to that shelf and opens its section list.
        Host.search(view, "eafc_searchap", "A柜02");
        assertEquals(String.valueOf(shelf2), ((TreeView) view.getControl(TREE)).getTreeState().getFocusNodeId());
        assertEquals("eafc_floor_config_base", list(view).getBillFormId());

        // The tree comes from the org's cache until it lapses: a shelf added now is not in it yet.
        StoreData.shelf(StoreData.areaId(store, 0), "A柜03", 20);
        TreeView again = Host.openForm("eafc_archive_ground").getControl(TREE);
        assertEquals(2, again.getNodes().get(0).getChildren().get(0).getChildren().size());
    }
}
