/*
 * Drives the shelving form through Host. A test opens eafc_shelf_onoff, reads the category tree
 * from its custom control and selects nodes by sending "getSelectedId" events with a category row
 * id. It then checks which tab pages are visible, which one is active, their "label(count)"
 * captions and the box lists embedded in them. The lists are child views targeted at a tab page
 * key; after a node change the old ones are closed and new ones opened. Each test resets Store and
 * rebuilds the category settings first.
 */
package kd.eafc.store.boxes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.CustomControl;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.dto.tree.TidyMenuTreeMenuDto;
import standin.Host;
import standin.Store;

/** B3: the shelving page, a category tree with tabs of box lists. */
class ShelfOnOffTest {
    /**
     * Business ids by number (KJ, PZ, FP, HD, DY), rebuilt before every test.
     */
    private Map<String, Long> business;

    @BeforeEach
    void data() {
        Store.reset();
        business = BoxData.categories();
    }

    /** The category row id of a business: the tree node's id. */
    private static String node(long businessId) {
        // Takes the first category row for the business and returns its id as text, the form the
        // selection event carries. If no row exists, indexing [0] throws.
        return BusinessDataServiceHelper.load("eafc_category_edit", "id", new QFilter("eafc_category", "=", businessId).toArray())[0]
            .getString("id");
    }

    @SuppressWarnings("unchecked")
    private static List<String> titles(List<TidyMenuTreeMenuDto> nodes) {
        List<String> titles = new ArrayList<>();
        // Each title is followed by its children's list text, so a leaf prints as "name[]" and a
        // null child list counts as empty.
        for (TidyMenuTreeMenuDto node : nodes == null ? Collections.<TidyMenuTreeMenuDto>emptyList() : nodes) {
            titles.add(node.getTitle() + titles(node.getChildren()));
        }
        return titles;
    }

    private static String caption(IFormView page, String tab) {
        return ((TabPage) page.getControl(tab)).getText();
    }

    /** The open box list embedded in a tab. */
    private static IFormView list(IFormView page, String tab) {
        // Closed views are skipped because lists from an earlier node stay among the children
        // after being closed. If no open list targets the tab, an AssertionError is thrown.
        return Host.children(page).stream().filter(v -> !v.isClosed() && tab.equals(v.getFormShowParameter().getOpenStyle().getTargetKey()))
            .findFirst().orElseThrow(() -> new AssertionError("no list in " + tab));
    }

    private static List<Object> pks(IFormView list) {
        return Host.rows(list).stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    @Test
    void showsTheTabsOfTheSelectedNodeWithTheirBoxListsAndCounts() {
        long orgA = BoxData.save("eafc_arc_org", "name", "Org A");
        long orgB = BoxData.save("eafc_arc_org", "name", "Org B");
        // boxA and boxB stay unshelved; only the third box is moved onto a shelf by section.
        long boxA = BoxData.box(business.get("PZ"), "PZ-1", "eafc_arcorg", orgA, "eafc_year", "2024-01-01");
        long boxB = BoxData.box(business.get("PZ"), "PZ-2", "eafc_arcorg", orgB, "eafc_year", "2023-01-01");
        long shelved = BoxData.box(business.get("PZ"), "PZ-3", "eafc_arcorg", orgA);
        BoxData.section(orgA, 10, shelved);

        IFormView page = Host.openForm("eafc_shelf_onoff");
        @SuppressWarnings("unchecked")
        List<TidyMenuTreeMenuDto> tree = (List<TidyMenuTreeMenuDto>) ((CustomControl) page.getControl("eafc_customcontrolap")).getData();
        assertEquals(Collections.singletonList("会计档案[PZ business[], FP business[], HD business[], DY business[]]"), titles(tree));
        // The first node, the archive type, has no tabs.
        assertEquals(Collections.singletonList("当前列表未配置任何纸档管理的单据类型，请在分类设置中进行配置"), Host.messages(page, "tip"));

        // PZ is managed by volume, so the file-organising tab 1 is hidden and tab 2 becomes
        // active.
        Host.customEvent(page, "eafc_customcontrolap", "getSelectedId", node(business.get("PZ")));
        FormView view = (FormView) page;
        assertEquals(Arrays.asList(false, true, true, true), Arrays.asList(view.getVisible("eafc_tabpageap1"),
            view.getVisible("eafc_tabpageap2"), view.getVisible("eafc_tabpageap3"), view.getVisible("eafc_tabpageap4")));
        assertEquals("eafc_tabpageap2", ((Tab) page.getControl("eafc_tabap")).getActiveTab());
        // Counts follow the setup: 2 boxes to shelve, 1 shelved and 0 volumes to organise.
        assertEquals(Arrays.asList("待上架(2)", "已上架(1)", "待整理-案卷(0)"),
            Arrays.asList(caption(page, "eafc_tabpageap2"), caption(page, "eafc_tabpageap3"), caption(page, "eafc_tabpageap4")));
        IFormView toShelve = list(page, "eafc_tabpageap2");
        assertEquals(Arrays.asList(boxA, boxB), pks(toShelve));
        assertEquals(Collections.singletonList(shelved), pks(list(page, "eafc_tabpageap3")));

        // A filter set in a tab's list comes back with the node.
        Host.filterList(toShelve, "eafc_year", new GregorianCalendar(2024, Calendar.JANUARY, 1).getTime());
        assertEquals(Collections.singletonList(boxA), pks(toShelve));
        Host.customEvent(page, "eafc_customcontrolap", "getSelectedId", node(business.get("FP")));
        assertTrue(Host.isClosed(toShelve));
        Host.customEvent(page, "eafc_customcontrolap", "getSelectedId", node(business.get("PZ")));
        // The list is looked up again because toShelve was closed by the node change; the new list
        // carries the filter.
        assertEquals(Collections.singletonList(boxA), pks(list(page, "eafc_tabpageap2")));

        // Taking a box off its shelf in the shelved tab refreshes the counts when the page's countdown ends.
        IFormView shelvedList = list(page, "eafc_tabpageap3");
        Host.selectRows(shelvedList, shelved);
        Host.clickItem(shelvedList, "eafc_offshelf");
        Host.answerConfirm(shelvedList, true);
        Host.endCountdown(page, "eafc_countdownap");
        // After the confirmed removal the shelved box counts as unshelved: 2 + 1 = 3 to shelve and
        // 0 shelved.
        assertEquals(Arrays.asList("待上架(3)", "已上架(0)"), Arrays.asList(caption(page, "eafc_tabpageap2"), caption(page, "eafc_tabpageap3")));

        // Closing from the embedded list's toolbar closes the whole shelving page.
        Host.clickItem(shelvedList, "tblclose");
        assertTrue(Host.isClosed(page));
    }

    @Test
    void voucherTabsCountTheBoxesTheirListShows() {
        long voucher = BoxData.box(business.get("PZ"), "PZ-1");
        long receipt = BoxData.box(business.get("HD"), "HD-1");
        // FP is boxed alone, so its box belongs to the FP node's tabs only.
        BoxData.box(business.get("FP"), "FP-1");
        IFormView page = Host.openForm("eafc_shelf_onoff");
        Host.customEvent(page, "eafc_customcontrolap", "getSelectedId", node(business.get("PZ")));
        // The PZ node lists both the PZ and the HD box, and its caption count of 2 matches that
        // list.
        assertEquals(Arrays.asList(voucher, receipt), pks(list(page, "eafc_tabpageap2")));
        assertEquals("待上架(2)", caption(page, "eafc_tabpageap2"));
    }

    @Test
    void treeKeepsArchiveTypesCategoriesAndAloneBoxedBusinessesUnderEarlierParents() {
        // The root row's id becomes the parent id for the extra rows below.
        long kj = Long.parseLong(node(business.get("KJ")));
        // A managed business whose reception tabs are not all visible is left out, and so is its child.
        long bb = BoxData.save("eafc_category_edit", "eafc_category", BoxData.business("BB"), "eafc_category_type",
            "eafc_business_type", "eafc_is_alone_box", true, "eafc_is_manager", true, "eafc_category_code", "0105", "pid", String.valueOf(kj));
        // BB1's parent is BB's row, so it hangs below a node that is left out.
        BoxData.save("eafc_category_edit", "eafc_category", BoxData.business("BB1"), "eafc_category_type", "eafc_category",
            "eafc_category_code", "010501", "pid", String.valueOf(bb));
        // Detail-list categories and businesses boxed with others are left out; a blank description shows the name.
        BoxData.save("eafc_category_edit", "eafc_category", BoxData.business("MX"), "eafc_category_type", "eafc_category",
            "eafc_category_code", "DETAIL_LIST", "pid", "0");
        BoxData.save("eafc_category_edit", "eafc_category", BoxData.business("ZB"), "eafc_category_type", "eafc_business_type",
            "eafc_category_code", "0106", "pid", String.valueOf(kj));
        // QT is an archive type saved without a parent id; it comes out as a second top-level node
        // after the root.
        BoxData.save("eafc_category_edit", "eafc_category", BoxData.business("QT"), "eafc_category_type", "eafc_archive_type",
            "eafc_category_code", "02", "pid", "");

        IFormView page = Host.openForm("eafc_shelf_onoff");
        @SuppressWarnings("unchecked")
        List<TidyMenuTreeMenuDto> tree = (List<TidyMenuTreeMenuDto>) ((CustomControl) page.getControl("eafc_customcontrolap")).getData();
        assertEquals(Arrays.asList("会计档案[PZ business[], FP business[], HD business[], DY business[]]", "QT business[]"), titles(tree));
    }

    @Test
    void reopensTheLastActiveTabWhenTheNewNodeHasIt() {
        IFormView page = Host.openForm("eafc_shelf_onoff");
        Tab tab = page.getControl("eafc_tabap");
        // DY is managed by file, so tab 1 is active after the first selection.
        Host.customEvent(page, "eafc_customcontrolap", "getSelectedId", node(business.get("DY")));
        // A business managed by file shows the files to organise first.
        assertEquals("eafc_tabpageap1", tab.getActiveTab());
        assertEquals("待整理-文件(0)", caption(page, "eafc_tabpageap1"));
        Host.customEvent(page, "eafc_customcontrolap", "getSelectedId", node(business.get("PZ")));
        // PZ hides tab 1, so selection falls back to tab 2.
        assertEquals("eafc_tabpageap2", tab.getActiveTab());
        Host.customEvent(page, "eafc_customcontrolap", "getSelectedId", node(business.get("FP")));
        // FP shows tab 1 too, but tab 2 stays active because it was the last active tab and FP has
        // it.
        assertEquals("eafc_tabpageap2", tab.getActiveTab());
        assertEquals(Boolean.TRUE, ((FormView) page).getVisible("eafc_tabpageap1"));
    }
}
