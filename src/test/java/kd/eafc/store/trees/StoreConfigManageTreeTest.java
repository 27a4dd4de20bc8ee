/*
 * Exercises the store management form and its tree, whose node ids carry a level prefix: "1:" for
 * a store, "2:" for an area and "3:" for a shelf. A clicked node opens a list, and the form's
 * toolbar acts on that list. Setup gives Store A two areas, shelves A柜01 and A柜02 in the first and
 * B柜01 in the second, and two empty sections on A柜01. The tests cover enable and disable, the
 * refusal to disable occupied shelves or sections, search that steps through matches, which stores
 * the tree shows for the permitted orgs, and section barcode printing.
 */
package kd.eafc.store.trees;

import kd.eafc.store.TestRecords;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;
import standin.Host;
import standin.Records;
import standin.Store;

/** R1: the store management tree, its lists and their toolbar; R4: the section barcode print. */
class StoreConfigManageTreeTest {
    private static final String FORM = "eafc_store_config_manage";
    private static final String TREE = "eafc_tree_viewap";
    private long org;
    private DynamicObject store;
    private long shelf1;
    private long shelf2;
    private long shelf3;
    private long section1;
    private long section2;

    @BeforeEach
    void data() {
        Store.reset();
        Records.clear();
        org = StoreData.arcOrg("Org A");
        store = StoreData.store("Store A", org, "A区", "B区");
        shelf1 = StoreData.shelf(StoreData.areaId(store, 0), "A柜01", 20);
        shelf2 = StoreData.shelf(StoreData.areaId(store, 0), "A柜02", 20);
        shelf3 = StoreData.shelf(StoreData.areaId(store, 1), "B柜01", 20);
        section1 = StoreData.section(shelf1, "01-01", 10, 0);
        section2 = StoreData.section(shelf1, "01-02", 10, 0);
    }

    private static IFormView list(IFormView tree) {
        List<FormView> children = Host.children(tree);
        return children.get(children.size() - 1);
    }

    private static List<Object> pks(IFormView list) {
        return Host.rows(list).stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    private IFormView openExpanded() {
        IFormView view = Host.openForm(FORM);
        // Expansion goes from root "-1" to the store and then from the store to its first area, so
        // the shelf nodes of that area exist before a test reads or clicks them.
        Host.expandTreeNode(view, TREE, "-1", "1:" + store.getPkValue());
        Host.expandTreeNode(view, TREE, "1:" + store.getPkValue(), "2:" + StoreData.areaId(store, 0));
        return view;
    }

    @Test
    void treeListsAndToolbarActOnTheStoresShelvesAndSections() throws Exception {
        IFormView view = openExpanded();
        TreeView tree = view.getControl(TREE);
        assertEquals("Store A", tree.getNode("1:" + store.getPkValue()).getText());
        assertEquals("A区", tree.getNode("2:" + StoreData.areaId(store, 0)).getText());
        // A shelf node's text puts the shelf's status label before its name. The label changes
        // when the shelf is disabled or enabled further down.
        assertEquals("【启用】A柜02", tree.getNode("3:" + shelf2).getText());

        Host.clickTreeNode(view, TREE, "2:" + StoreData.areaId(store, 0), "3:" + shelf1);
        IFormView sections = list(view);
        assertEquals("eafc_floor_config_base_pc", ((kd.bos.list.IListView) sections).getBillFormId());
        assertEquals(Arrays.asList(section1, section2), pks(sections));
        // The barcode print button is shown once a section list is open.
        assertEquals(Boolean.TRUE, ((FormView) view).getVisible("eafc_print_barcode"));

        Host.selectRows(sections, section1, section2);
        Host.clickItem(view, "eafc_print_barcode");
        // The print result is a file path, published as a "url" message on the section list and
        // read as UTF-8.
        String printed = new String(Files.readAllBytes(Paths.get(Host.messages(sections, "url").get(0))), "UTF-8");
        // One barcode line is printed per selected section, in section order.
        assertTrue(printed.contains("barcode1: 01-01\nbarcode2: 01-02\n"), printed);
        // Refresh, export and print setting are only clicked; nothing is asserted beyond that they
        // do not throw.
        Host.clickItem(view, "eafc_refresh");
        Host.clickItem(view, "eafc_export_list");
        Host.clickItem(view, "eafc_print_setting");

        Host.clickTreeNode(view, TREE, "1:" + store.getPkValue(), "2:" + StoreData.areaId(store, 0));
        IFormView shelves = list(view);
        assertEquals(Arrays.asList(shelf1, shelf2), pks(shelves));
        Host.selectRows(shelves, shelf2);
        // Disable writes status "2" to the selected shelf, shows a success tip on the shelf list
        // and relabels its tree node. Enable then writes "1" back and restores the label.
        Host.clickItem(view, "eafc_disable");
        assertEquals("2", StoreData.load("eafc_shelf_config", shelf2).getString("eafc_shelf_status"));
        assertEquals(Collections.singletonList("禁用成功"), Host.messages(shelves, "success"));
        assertEquals("【禁用】A柜02", tree.getNode("3:" + shelf2).getText());
        Host.selectRows(shelves, shelf2);
        Host.clickItem(view, "eafc_enable");
        assertEquals("1", StoreData.load("eafc_shelf_config", shelf2).getString("eafc_shelf_status"));
        assertEquals("【启用】A柜02", tree.getNode("3:" + shelf2).getText());
    }

    @Test
    void disableIsRefusedWhileBoxesAreOnTheShelfOrSection() {
        // Adding one entry row with a box number to shelf1 and one to section1 makes each of them
        // count as holding boxes for the disable check.
        for (Object[] occupied : new Object[][]{{"eafc_shelf_config", shelf1}, {"eafc_floor_config_base", section1}}) {
            DynamicObject object = StoreData.load((String) occupied[0], occupied[1]);
            object.getDynamicObjectCollection("eafc_entryentity").addNew().set("eafc_box_no", "B1");
            kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{object});
        }
        IFormView view = openExpanded();
        // Before any node is clicked there is no list, so disable throws rather than showing a
        // tip.
        assertEquals("请先点击树状结构节点以打开列表页面",
                assertThrows(KDBizException.class, () -> Host.clickItem(view, "eafc_disable")).getMessage());
        Host.clickTreeNode(view, TREE, "1:" + store.getPkValue(), "2:" + StoreData.areaId(store, 0));
        Host.clickItem(view, "eafc_disable");
        // With an open list but no selection, disable shows a tip instead of throwing.
        assertEquals(Collections.singletonList("请先勾选数据"), Host.messages(view, "tip"));
        Host.selectRows(list(view), shelf2, shelf1);
        // The whole batch is refused when any selected shelf holds boxes, so shelf2, selected
        // first and empty, keeps status "1".
        assertEquals("柜子编号为: A柜01 的数据存在上架的盒子，无法禁用",
                assertThrows(KDBizException.class, () -> Host.clickItem(view, "eafc_disable")).getMessage());
        assertEquals("1", StoreData.load("eafc_shelf_config", shelf2).getString("eafc_shelf_status"));

        Host.clickTreeNode(view, TREE, "2:" + StoreData.areaId(store, 0), "3:" + shelf1);
        Host.selectRows(list(view), section1);
        assertEquals("层节号为:01-01的数据存在上架的盒子，无法禁用",
                assertThrows(KDBizException.class, () -> Host.clickItem(view, "eafc_disable")).getMessage());
        // The new selection replaces the old one, so only the empty section2 is disabled and
        // section1 keeps "1".
        Host.selectRows(list(view), section2);
        Host.clickItem(view, "eafc_disable");
        assertEquals("2", StoreData.load("eafc_floor_config_base", section2).getString("enable"));
        assertEquals("1", StoreData.load("eafc_floor_config_base", section1).getString("enable"));
    }

    @Test
    void searchStepsThroughTheMatchesOnRepeatedEnter() {
        IFormView view = Host.openForm(FORM);
        TreeView tree = view.getControl(TREE);
        List<String> focused = new ArrayList<>();
        // The search runs four times with the same text. Each run moves focus to the next shelf
        // whose name contains it, across both areas, and the fourth run wraps back to shelf1.
        for (int i = 0; i < 4; i++) {
            Host.search(view, "eafc_searchap", "柜0");
            focused.add(tree.getTreeState().getFocusNodeId());
        }
        assertEquals(Arrays.asList("3:" + shelf1, "3:" + shelf2, "3:" + shelf3, "3:" + shelf1), focused);
        // The list follows the focused node, so after the wrap it shows shelf1's two sections.
        assertEquals(Arrays.asList(section1, section2), pks(list(view)));
        Host.search(view, "eafc_searchap", "C柜");
        assertEquals(Collections.singletonList("已完成搜索,没有找到搜索项。"), Host.messages(view, "tip"));
    }

    @Test
    void theTreeListsTheStoresOfThePermittedOrgsAndTheSharedOnes() {
        // This store has strategy "1" and no fpy_rel_arcorgdata row, unlike StoreData.store, which
        // uses "2" and relates the store to an org.
        TestRecords.create("eafc_store_config_base", "number", "Shared", "name", "Shared", "enable", "1", "fpy_arctrlstrategy", "1");
        try {
            // A new Org B owns no store, so permitting only Org B leaves just the shared store
            // under the root.
            Records.narrowPermOrgs(Collections.singletonList(StoreData.arcOrg("Org B")));
            TreeView tree = Host.openForm(FORM).getControl(TREE);
            assertEquals(Collections.singletonList("Shared"), tree.getNodes().get(0).getChildren().stream().map(n -> n.getText()).collect(Collectors.toList()));
            Records.narrowPermOrgs(Collections.singletonList(org));
            tree = Host.openForm(FORM).getControl(TREE);
            // Permitting Org A adds Store A, which is listed before the shared store.
            assertEquals(Arrays.asList("Store A", "Shared"), tree.getNodes().get(0).getChildren().stream().map(n -> n.getText()).collect(Collectors.toList()));
        } finally {
            // This reset sits in finally so that a failed assertion cannot leave the narrowed orgs
            // in place for later tests.
            Records.narrowPermOrgs(null);
        }
    }

    @Test
    void sectionBarcodesPrintEightToAPrintObjectAndHideEmptyOnes() throws Exception {
        List<Object> all = new ArrayList<>(Arrays.asList(section1, section2));
        // Eight more sections, 01-03 to 01-10, make ten in all.
        for (int i = 3; i <= 10; i++) {
            all.add(StoreData.section(shelf1, String.format("01-%02d", i), 10, 0));
        }
        IFormView view = openExpanded();
        Host.clickTreeNode(view, TREE, "2:" + StoreData.areaId(store, 0), "3:" + shelf1);
        Host.selectRows(list(view), all.toArray());
        Host.clickItem(view, "eafc_print_barcode");
        List<String> lines = Files.readAllLines(Paths.get(Host.messages(list(view), "url").get(0)));
        // Ten barcodes fill the eight slots of the first print object and two of the second. Slots
        // 3 to 8 of page 2 are empty and print no line.
        assertEquals(Arrays.asList("== page 1", "barcode1: 01-01", "barcode2: 01-02", "barcode3: 01-03", "barcode4: 01-04",
                "barcode5: 01-05", "barcode6: 01-06", "barcode7: 01-07", "barcode8: 01-08",
                "== page 2", "barcode1: 01-09", "barcode2: 01-10"), lines);
    }
}
