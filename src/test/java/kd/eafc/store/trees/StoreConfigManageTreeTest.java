package kd.eafc.store.trees;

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
        assertEquals("【启用】A柜02", tree.getNode("3:" + shelf2).getText());

        Host.clickTreeNode(view, TREE, "2:" + StoreData.areaId(store, 0), "3:" + shelf1);
        IFormView sections = list(view);
        assertEquals("eafc_floor_config_base_pc", ((kd.bos.list.IListView) sections).getBillFormId());
        assertEquals(Arrays.asList(section1, section2), pks(sections));
        assertEquals(Boolean.TRUE, ((FormView) view).getVisible("eafc_print_barcode"));

        Host.selectRows(sections, section1, section2);
        Host.clickItem(view, "eafc_print_barcode");
        String printed = new String(Files.readAllBytes(Paths.get(Host.messages(sections, "url").get(0))), "UTF-8");
        assertTrue(printed.contains("barcode1: 01-01\nbarcode2: 01-02\n"), printed);
        Host.clickItem(view, "eafc_refresh");
        Host.clickItem(view, "eafc_export_list");
        Host.clickItem(view, "eafc_print_setting");

        Host.clickTreeNode(view, TREE, "1:" + store.getPkValue(), "2:" + StoreData.areaId(store, 0));
        IFormView shelves = list(view);
        assertEquals(Arrays.asList(shelf1, shelf2), pks(shelves));
        Host.selectRows(shelves, shelf2);
        Host.clickItem(view, "eafc_disable");
        assertEquals("2", StoreData.load("eafc_shelf_config", shelf2).getString("eafc_shelf_status"));
        assertEquals(Collections.singletonList("禁用成功"), Host.messages(shelves, "success"));
        assertEquals("【禁用】A柜02", tree.getNode("3:" + shelf2).getText());
        Host.selectRows(shelves, shelf2);
        Host.clickItem(view, "eafc_enable");
        assertEquals("1", StoreData.load("eafc_shelf_config", shelf2).getString("eafc_shelf_status"));
        assertEquals("【启用】A柜02", tree.getNode("3:" + shelf2).getText());
    }
}
