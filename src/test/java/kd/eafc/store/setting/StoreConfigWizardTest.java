/*
 * Drives the store wizard through Host as a user would: from the list's new or view action,
 * through the store, shelf-card and org pages, to save or close, and then checks what Store holds.
 * The store page defines areas and their shelf-group counts, Next builds one shelf card per area,
 * the org page sets the control strategy, and save writes the store, its shelf and section records
 * and the org relations. Pages are filled and records loaded with helpers imported from
 * StoreWizardPages and TestRecords. Host.messages keeps every tip a view has shown, so later
 * asserts still see earlier tips.
 */
package kd.eafc.store.setting;

import static kd.eafc.store.TestRecords.create;
import static kd.eafc.store.setting.StoreWizardPages.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.dto.tree.StoreAreaInfoDto;
import standin.Host;
import standin.Records;
import standin.Store;

/** T2: the store wizard, as a user fills it. */
class StoreConfigWizardTest {
    @BeforeEach
    void emptyStore() {
        // Several tests count records across the whole Store, such as all eafc_floor_config_base
        // rows, so records left over from another test would change those totals.
        Store.reset();
    }

    private static DynamicObject arcOrg(String number) {
        return create("eafc_arc_org", "number", number, "name", "Org " + number);
    }

    /** Store page with two areas (4 and 6 shelf groups), next, shelf cards filled, next. */
    private static IFormView throughShelfStep(IFormView wizard) {
        // Serial bit "3" gives three-digit area and shelf numbers (001, 002), and the store has 10
        // shelf groups.
        IFormView store = fillStore(wizard, "Main", "3", 10, true);
        Host.setValue(store, "eafc_store_area", 100);
        addArea(store, "East");
        // East is given 4 of the 10 groups, so West, added next, takes the 6 that are still free.
        Host.setValue(store, "eafc_area_shelf_num", 4, 0);
        addArea(store, "West");
        next(wizard);
        IFormView shelf = page(wizard, "eafc_sc_shelf");
        // East card: shelves start at 001, with 2 layers, 3 sections and 5 boxes per section on
        // one side, so shelves 001 to 004 hold 30 boxes each.
        fillShelves(shelf, "001", 2, 3, 5);
        // Switching to row 1 leaves East's values on its card and shows West's card.
        Host.clickRow(shelf, "eafc_store_entity", 1);
        fillShelves(shelf, "007", 2, 2, 4);
        // West: 6 shelves from 007 to 012 with 2 layers, 2 sections and 4 boxes. Radio 2 makes
        // them two-sided, so each shelf holds 2 x 2 x 4 x 2 = 32 boxes in 8 sections.
        Host.setValue(shelf, "eafc_double_side_radio", "2");
        next(wizard);
        return page(wizard, "fpy_sc_selorg");
    }

    private static DynamicObject onlyStore() {
        // Fails the test unless exactly one store exists, then reloads that store by key with
        // loadSingle.
        DynamicObject[] stores = load(STORE, null);
        assertEquals(1, stores.length);
        return BusinessDataServiceHelper.loadSingle(stores[0].getPkValue(), STORE);
    }

    private static DynamicObject[] shelvesOf(DynamicObject area) {
        // Shelves point to their area through eafc_area_fid, so this query returns one area's
        // shelf records.
        return load("eafc_shelf_config", new QFilter("eafc_area_fid", "=", area.getPkValue()));
    }

    @Test
    void aNewStoreIsSavedWithAreasShelvesSectionsAndOrgs() {
        DynamicObject orgA = arcOrg("A");
        IFormView list = openList();
        IFormView wizard = newStore(list);
        IFormView org = throughShelfStep(wizard);
        // Strategy 2 allows orgs to be assigned; under the default strategy fpy_add_org is
        // refused, as the org page test shows.
        Host.setValue(org, "fpy_ctrlstrategy", "2");
        Host.clickItem(org, "fpy_add_org");
        // The lookup opens as the org page's last child, and picking orgA there adds it to the
        // page.
        Host.pick(lastChild(org), orgA.getPkValue());
        Host.click(wizard, "eafc_save");

        DynamicObject store = onlyStore();
        // The first store gets number 0001, and its areas get three-digit numbers 001 and 002 from
        // serial bit "3".
        assertEquals("0001", store.getString("number"));
        assertEquals("2", store.getString("fpy_arctrlstrategy"));
        DynamicObjectCollection areas = store.getDynamicObjectCollection("eafc_entryentity");
        assertEquals(Arrays.asList("001", "002"), Arrays.asList(areas.get(0).getString("eafc_area_no"), areas.get(1).getString("eafc_area_no")));
        assertEquals(6, areas.get(1).getInt("eafc_area_shelf_num"));
        DynamicObject[] east = shelvesOf(areas.get(0));
        DynamicObject[] west = shelvesOf(areas.get(1));
        assertEquals(4, east.length);
        // A shelf number joins the store, area and shelf numbers: East's first shelf is
        // 0001-001-001, and West's sixth shelf, counted from start 007, is 0001-002-012.
        assertEquals("0001-001-001", east[0].getString("billno"));
        assertEquals(30, east[0].getInt("eafc_box_total"), "2 layers x 3 sections x 5 boxes, one side");
        assertEquals(6, west.length);
        assertEquals("0001-002-012", west[5].getString("billno"));
        assertEquals(32, west[0].getInt("eafc_box_total"), "2 x 2 x 4 boxes on both sides");
        DynamicObject[] sections = load("eafc_floor_config_base", new QFilter("eafc_shelf_fid", "=", east[0].getPkValue()));
        // Each shelf gets one section per layer and section, so an East shelf has 2 x 3 = 6, and
        // each section starts with all 5 of its boxes idle.
        assertEquals(6, sections.length);
        assertEquals(5, sections[0].getInt("eafc_box_idle"));
        // Sections in all: 4 East shelves x 6, plus 6 West shelves x 8 (2 x 2 on two sides), = 72.
        assertEquals(4 * 6 + 6 * 8, load("eafc_floor_config_base", null).length);
        // Each assigned org becomes one fpy_rel_arcorgdata row that holds the store's primary key.
        DynamicObject[] relations = load("fpy_rel_arcorgdata", new QFilter("fpy_data_pk", "=", store.getPkValue()));
        assertEquals(1, relations.length);
        assertEquals(orgA.getPkValue(), relations[0].get("fpy_arcorg_pk"));

        assertTrue(Host.isClosed(wizard));
        // The success message appears on the list, not on the wizard, and the list refreshes to
        // show the new row.
        assertEquals(Collections.singletonList("保存成功"), Host.messages(list, "success"));
        assertEquals(1, Host.rows(list).size());
    }

    @Test
    void goingBackToTheStorePageAndOnKeepsTheShelfCards() {
        IFormView wizard = newStore(openList());
        throughShelfStep(wizard);
        // Two previous steps go from the org page back to the store page. The save still writes 72
        // sections, so the shelf cards filled before going back were kept.
        Host.click(wizard, "eafc_pre_step");
        Host.click(wizard, "eafc_pre_step");
        next(wizard);
        next(wizard);
        Host.click(wizard, "eafc_save");
        assertTrue(Host.isClosed(wizard));
        assertEquals(4 * 6 + 6 * 8, load("eafc_floor_config_base", null).length);
    }

    @Test
    void aNewStoreTakesTheLowestFreeNumber() {
        // With no stores the lowest free number is 0001. With 0001, 0002 and 0004 taken, the gap
        // 0003 is used, not 0005.
        assertEquals("0001", page(newStore(openList()), "eafc_sc_store").getModel().getValue("number"));
        for (String number : new String[]{"0001", "0002", "0004"}) {
            create(STORE, "number", number, "name", number, "enable", "1");
        }
        assertEquals("0003", page(newStore(openList()), "eafc_sc_store").getModel().getValue("number"));
    }

    @Test
    void areasAreNumberedGetTheFreeShelvesAndCannotExceedTheStore() {
        // Serial bit "2" gives two-digit area numbers, 01 and 02.
        IFormView store = fillStore(newStore(openList()), "Main", "2", 10, true);
        addArea(store, "East");
        // East takes 7 of the 10 groups, so West is given the 3 that are still free.
        Host.setValue(store, "eafc_area_shelf_num", 7, 0);
        addArea(store, "West");
        assertEquals("02", store.getModel().getValue("eafc_area_no", 1));
        assertEquals(3, store.getModel().getValue("eafc_area_shelf_num", 1));
        // Raising West to 8 makes 15 groups against the store's 10. The next addArea is refused
        // with a tip and no row is added.
        Host.setValue(store, "eafc_area_shelf_num", 8, 1);
        addArea(store, "North");
        assertEquals(2, store.getModel().getEntryRowCount("eafc_entryentity"));
        assertEquals(Collections.singletonList("区域设置的密集架组数不能超过库房设置的密集架组数"), Host.messages(store, "tip"));
        // Lowering the store to 5 groups drops West and cuts East from 7 to 5, so the areas never
        // hold more groups than the store.
        Host.setValue(store, "eafc_shelf_num", 5);
        assertEquals(1, store.getModel().getEntryRowCount("eafc_entryentity"));
        assertEquals(5, store.getModel().getValue("eafc_area_shelf_num", 0));
        // Turning area config off removes every area row.
        Host.setValue(store, "eafc_area_config", false);
        assertEquals(0, store.getModel().getEntryRowCount("eafc_entryentity"));
    }

    /** The tip Next shows after the store page was filled by the consumer; the wizard stays on step 0. */
    private static String nextOnStorePage(Consumer<IFormView> fill) {
        // The reset happens inside the helper because one test calls it many times, and each call
        // must start from an empty Store and a new wizard.
        Store.reset();
        IFormView wizard = newStore(openList());
        fill.accept(page(wizard, "eafc_sc_store"));
        next(wizard);
        // No cached shelf page means Next did not move past the store page.
        assertNull(wizard.getPageCache().get("eafc_sc_shelf"));
        List<String> tips = Host.messages(wizard, "tip");
        // Only the first tip is returned, or null when Next showed none.
        return tips.isEmpty() ? null : tips.get(0);
    }

    @Test
    void nextChecksTheStorePage() {
        // With only a name set, the required-field tip is shown.
        assertEquals("库房必填字段为空，请先填入必填字段", nextOnStorePage(s -> Host.setValue(s, "name", "Main")));
        // A five-digit number is refused, since store numbers may have at most four digits.
        assertEquals("库房编码长度不能超过四位数", nextOnStorePage(s -> {
            Host.setValue(s, "name", "Main");
            Host.setValue(s, "number", "00001");
            Host.setValue(s, "eafc_shelf_serial_bit", "2");
            Host.setValue(s, "eafc_shelf_num", 5);
        }));
        // Serial bit "2" allows at most 99 shelf groups, so 150 is refused.
        assertEquals("密级架组数不可以大于99", nextOnStorePage(s -> {
            Host.setValue(s, "name", "Main");
            Host.setValue(s, "eafc_shelf_serial_bit", "2");
            Host.setValue(s, "eafc_shelf_num", 150);
        }));
        // The name is left unset here, yet the first tip is the 2000 limit, so that limit is
        // reported before the required fields.
        assertEquals("密集架数量不宜超过2000个", nextOnStorePage(s -> Host.setValue(s, "eafc_shelf_num", 2001)));
        // Valid store fields with area config on; each case below adds one area fault to these.
        Consumer<IFormView> areas = s -> {
            Host.setValue(s, "name", "Main");
            Host.setValue(s, "eafc_shelf_serial_bit", "2");
            Host.setValue(s, "eafc_shelf_num", 10);
            Host.setValue(s, "eafc_store_area", 100);
            Host.setValue(s, "eafc_area_config", true);
        };
        assertEquals("设置为区域时，区域信息必填", nextOnStorePage(areas));
        // A blank row added with newentry fails the area required-field check.
        assertEquals("区域信息必填字段为空，请填入必填字段", nextOnStorePage(areas.andThen(s -> Host.clickItem(s, "newentry"))));
        assertEquals("区域编码不允许重复", nextOnStorePage(areas.andThen(s -> {
            addArea(s, "East");
            Host.setValue(s, "eafc_area_shelf_num", 5, 0);
            addArea(s, "West");
            // Overwriting West's generated 02 with 01 duplicates East's number.
            Host.setValue(s, "eafc_area_no", "01", 1);
        })));
        assertEquals("区域面积的和不能大于库房面积", nextOnStorePage(areas.andThen(s -> {
            addArea(s, "East");
            // An area of 120 exceeds the store's 100.
            Host.setValue(s, "eafc_area_area", 120, 0);
        })));
        assertEquals("区域的密集架组数之和不能大于库房的密集架组数", nextOnStorePage(areas.andThen(s -> {
            addArea(s, "East");
            // 11 groups exceed the store's 10.
            Host.setValue(s, "eafc_area_shelf_num", 11, 0);
        })));
    }

    @Test
    void theShelfPageKeepsOneCardPerAreaAndChecksTheEndNumber() {
        IFormView wizard = newStore(openList());
        // Serial bit "2" with 99 groups: East takes 3 and West takes the other 96.
        IFormView store = fillStore(wizard, "Main", "2", 99, true);
        addArea(store, "East");
        Host.setValue(store, "eafc_area_shelf_num", 3, 0);
        addArea(store, "West");
        next(wizard);
        IFormView shelf = page(wizard, "eafc_sc_shelf");
        assertEquals(2, shelf.getModel().getEntryRowCount("eafc_store_entity"));
        assertEquals("West", shelf.getModel().getValue("eafc_area_name", 1));
        // End number = start + groups - 1, kept at the serial width: 05 + 3 - 1 = 07.
        Host.setValue(shelf, "eafc_start_no", "05");
        assertEquals("07", shelf.getModel().getValue("eafc_end_no"));
        Host.setValue(shelf, "eafc_box_num", 9);
        // Clicking the row already shown must not reload its card over the unsaved header, so the
        // box count of 9 stays.
        Host.clickRow(shelf, "eafc_store_entity", 0);
        assertEquals(9, shelf.getModel().getValue("eafc_box_num"), "a click on the card shown keeps its header");

        Host.clickRow(shelf, "eafc_store_entity", 1);
        // West's card starts empty, with a blank start number and 0 boxes.
        assertEquals("", shelf.getModel().getValue("eafc_start_no"));
        assertEquals(0, shelf.getModel().getValue("eafc_box_num"));
        Host.setValue(shelf, "eafc_start_no", "10");
        // 10 + 96 - 1 = 105, which has three digits although the serial bit allows two. The value
        // is still kept, and only Next rejects it.
        assertEquals("105", shelf.getModel().getValue("eafc_end_no"), "96 shelf groups from 10");
        Host.clickRow(shelf, "eafc_store_entity", 0);
        assertEquals("07", shelf.getModel().getValue("eafc_end_no"));
        assertEquals(9, shelf.getModel().getValue("eafc_box_num"));
        // Each row's card is kept as a string in eafc_shelf_info and read back with
        // StoreAreaInfoDto.
        StoreAreaInfoDto west = new StoreAreaInfoDto((String) shelf.getModel().getValue("eafc_shelf_info", 1));
        assertEquals("105", west.getShelfEndNo());

        next(wizard);
        // Next refuses the end number 105 and keeps the shelf tab active.
        assertEquals(Collections.singletonList("结束号超过位制的最大值，请确认起始号和密集架组数是否正确"), Host.messages(wizard, "tip"));
        Tab tab = wizard.getControl("eafc_tabap");
        assertEquals("eafc_sc_shelf", tab.getActiveTab());

        // Going back and then forward again rebuilds the shelf page, yet East's card keeps start
        // 05 and 9 boxes.
        Host.click(wizard, "eafc_pre_step");
        assertEquals("eafc_sc_store", tab.getActiveTab());
        next(wizard);
        shelf = page(wizard, "eafc_sc_shelf");
        StoreAreaInfoDto east = new StoreAreaInfoDto((String) shelf.getModel().getValue("eafc_shelf_info", 0));
        assertEquals("05", east.getShelfStartNo());
        assertEquals(9, (int) east.getPreBoxNum());
    }

    @Test
    void eachShelfCardKeepsItsOwnSideCodes() {
        IFormView wizard = newStore(openList());
        // The store has 4 groups, two for each area.
        IFormView store = fillStore(wizard, "Main", "2", 4, true);
        addArea(store, "East");
        Host.setValue(store, "eafc_area_shelf_num", 2, 0);
        addArea(store, "West");
        next(wizard);
        IFormView shelf = page(wizard, "eafc_sc_shelf");
        for (int row = 0; row < 2; row++) {
            Host.clickRow(shelf, "eafc_store_entity", row);
            // Each card starts with blank side codes, so codes typed on East must not appear on
            // West.
            assertEquals(Arrays.asList("", ""), Arrays.asList(shelf.getModel().getValue("eafc_left_code"), shelf.getModel().getValue("eafc_right_code")));
            fillShelves(shelf, row == 0 ? "01" : "03", 1, 1, 1);
            Host.setValue(shelf, "eafc_double_side_radio", "2");
            Host.setValue(shelf, "eafc_left_code", row == 0 ? "A" : "C");
            Host.setValue(shelf, "eafc_right_code", row == 0 ? "B" : "D");
        }
        // Clicking back to row 0 stores West's codes on its own card before Next.
        Host.clickRow(shelf, "eafc_store_entity", 0);
        next(wizard);
        Host.click(wizard, "eafc_save");

        DynamicObjectCollection areas = onlyStore().getDynamicObjectCollection("eafc_entryentity");
        // Each area saves its own left and right codes: A and B for East, C and D for West.
        assertEquals(Arrays.asList("A", "B", "C", "D"), Arrays.asList(areas.get(0).getString("eafc_left_no"),
                areas.get(0).getString("eafc_right_no"), areas.get(1).getString("eafc_left_no"), areas.get(1).getString("eafc_right_no")));
    }

    /** Saves a new store with one two-sided area of the given shelf groups (2 layers of 2 sections) and start/end shelves. */
    private static void saveTwoSidedAreaWithStartEndShelves(int shelves) {
        IFormView wizard = newStore(openList());
        // East is the only area and is given no count, so it takes all the store's groups.
        addArea(fillStore(wizard, "Main", "2", shelves, true), "East");
        next(wizard);
        IFormView shelf = page(wizard, "eafc_sc_shelf");
        fillShelves(shelf, "01", 2, 2, 1);
        Host.setValue(shelf, "eafc_double_side_radio", "2");
        // Start/end option "1" on two sides, with 2 layers x 2 sections and 1 box each.
        Host.setValue(shelf, "eafc_start_end", "1");
        Host.setValue(shelf, "eafc_left_code", "L");
        Host.setValue(shelf, "eafc_right_code", "R");
        next(wizard);
        Host.click(wizard, "eafc_save");
    }

    @Test
    void startAndEndShelvesOfATwoSidedAreaGetTheSectionsOfOneSide() {
        // With one shelf, the start and end shelf are the same shelf, so it keeps one side: 2 x 2
        // = 4 sections, not 8.
        saveTwoSidedAreaWithStartEndShelves(1);

        List<String> numbers = new ArrayList<>();
        for (DynamicObject section : BusinessDataServiceHelper.load("eafc_floor_config_base", "number", null)) {
            numbers.add(section.getString("number"));
        }
        // Section numbers add two more parts to the shelf number 0001-01-01.
        assertEquals(Arrays.asList("0001-01-01-1-1", "0001-01-01-1-2", "0001-01-01-2-1", "0001-01-01-2-2"), numbers);
    }

    @Test
    void onlyTheFirstAndLastShelfOfATwoSidedAreaHoldOneSide() {
        // Three shelves: the first and last are one-sided with 2 x 2 x 1 = 4 boxes, the middle one
        // is two-sided with 8, and the sections total 4 + 8 + 4 = 16.
        saveTwoSidedAreaWithStartEndShelves(3);
        // The area itself is not marked one-sided; only its end shelves hold one side.
        assertFalse(onlyStore().getDynamicObjectCollection("eafc_entryentity").get(0).getBoolean("eafc_one_side"));
        List<Integer> totals = new ArrayList<>();
        for (DynamicObject shelf : BusinessDataServiceHelper.load("eafc_shelf_config", "eafc_box_total", null)) {
            totals.add(shelf.getInt("eafc_box_total"));
        }
        assertEquals(Arrays.asList(4, 8, 4), totals);
        assertEquals(16, load("eafc_floor_config_base", null).length);
    }

    @Test
    void theOrgPageSetsTheStrategyAndAddsOrRemovesOrgs() {
        DynamicObject orgA = arcOrg("A");
        DynamicObject orgB = arcOrg("B");
        IFormView wizard = newStore(openList());
        IFormView org = throughShelfStep(wizard);
        // Under the default strategy, adding orgs is refused with a tip.
        Host.clickItem(org, "fpy_add_org");
        assertEquals(Collections.singletonList("管控策略为全局共享无需分配组织"), Host.messages(org, "tip"));

        Host.setValue(org, "fpy_ctrlstrategy", "2");
        // With strategy 2 and no org rows, save is refused with a tip.
        Host.click(wizard, "eafc_save");
        assertEquals(Collections.singletonList("请录入分配库房组织"), Host.messages(wizard, "tip"));
        Host.clickItem(org, "fpy_add_org");
        Host.pick(lastChild(org), orgA.getPkValue(), orgB.getPkValue());
        // A second lookup lists nothing because A and B are already on the page, and it is closed
        // without a pick.
        Host.clickItem(org, "fpy_add_org");
        assertTrue(Host.rows(lastChild(org)).isEmpty(), "the lookup offers no org already listed");
        Host.close(lastChild(org));
        Host.selectEntryRows(org, "fpy_entryentity", 0);
        // Deleting the selected row 0 removes A and leaves B.
        Host.clickItem(org, "fpy_del_org");
        DynamicObjectCollection rows = org.getModel().getEntryEntity("fpy_entryentity");
        assertEquals(1, rows.size());
        assertEquals(orgB.getPkValue(), rows.get(0).get("fpy_entry_arcorg.id"));

        // Switching back to strategy 1 clears the org rows, so save writes no relations.
        Host.setValue(org, "fpy_ctrlstrategy", "1");
        assertTrue(org.getModel().getEntryEntity("fpy_entryentity").isEmpty());
        Host.click(wizard, "eafc_save");
        assertEquals("1", onlyStore().getString("fpy_arctrlstrategy"));
        assertEquals(0, load("fpy_rel_arcorgdata", null).length);
    }

    @Test
    void saveRefusesACardWithoutItsBoxCountOrWidth() {
        IFormView wizard = newStore(openList());
        // With area config off there is one card for the whole store, named by the store number
        // 0001 in the tips.
        fillStore(wizard, "Main", "3", 4, false);
        next(wizard);
        // Only a start number is set, so the card has no box count and the first save gives the
        // box-count tip.
        Host.setValue(page(wizard, "eafc_sc_shelf"), "eafc_start_no", "001");
        next(wizard);
        Host.click(wizard, "eafc_save");
        // Radio 2 asks for a preset width. 2.5 followed by 0.00 leaves the width counted as empty,
        // so the second save gives the width tip.
        Host.setValue(page(wizard, "eafc_sc_shelf"), "eafc_pre_box_radio", "2");
        Host.setValue(page(wizard, "eafc_sc_shelf"), "eafc_pre_width", "2.5");
        Host.setValue(page(wizard, "eafc_sc_shelf"), "eafc_pre_width", "0.00");
        Host.click(wizard, "eafc_save");
        assertEquals(Arrays.asList("区域【0001】的装盒数为空", "区域【0001】的预设宽度为空"), Host.messages(wizard, "tip"));
        // Neither save wrote a store, and the wizard stays open.
        assertEquals(0, load(STORE, null).length);
        assertFalse(Host.isClosed(wizard));
    }

    @Test
    void theShelfPageSaveButtonKeepsTheCardWhenTheHeaderIsIncomplete() {
        IFormView wizard = newStore(openList());
        fillStore(wizard, "Main", "3", 4, false);
        next(wizard);
        IFormView shelf = page(wizard, "eafc_sc_shelf");
        fillShelves(shelf, "001", 2, 3, 5);
        // The first save of a complete header stores it on the card.
        Host.click(shelf, "eafc_save_shelf");
        // A box count of 0, and then width mode without a width, each fail. The card keeps the
        // last saved header: 5 boxes with box-count mode on.
        Host.setValue(shelf, "eafc_box_num", 0);
        Host.click(shelf, "eafc_save_shelf");
        Host.setValue(shelf, "eafc_pre_box_radio", "2");
        Host.click(shelf, "eafc_save_shelf");
        assertEquals(Arrays.asList("装盒数不能为空", "预设宽度不能为空"), Host.messages(shelf, "tip"));
        StoreAreaInfoDto card = new StoreAreaInfoDto((String) shelf.getModel().getValue("eafc_shelf_info", 0));
        assertEquals(5, (int) card.getPreBoxNum());
        assertTrue(card.getIsPreBoxNum());
    }

    @Test
    void editingASavedStoreUpdatesItAndAddsNewAreasWithTheirShelves() {
        DynamicObject orgA = arcOrg("A");
        DynamicObject orgB = arcOrg("B");
        IFormView list = openList();
        IFormView org = throughShelfStep(newStore(list));
        Host.setValue(org, "fpy_ctrlstrategy", "2");
        Host.clickItem(org, "fpy_add_org");
        Host.pick(lastChild(org), orgA.getPkValue());
        // The wizard is the list's last child, so save is clicked on it directly.
        Host.click(lastChild(list), "eafc_save");
        DynamicObject saved = onlyStore();

        Host.selectRows(list, saved.getPkValue());
        // View on a store without used boxes opens the wizard for editing.
        Host.clickItem(list, "view");
        IFormView wizard = lastChild(list);
        IFormView store = page(wizard, "eafc_sc_store");
        Host.selectEntryRows(store, "eafc_entryentity", 0);
        // Area 001 is in use after the save, so deleting it is refused.
        Host.clickItem(store, "deleteentry");
        assertEquals(Collections.singletonList("不允许删除在用状态的区域"), Host.messages(store, "tip"));
        Host.setValue(store, "name", "Main renamed");
        // 12 groups leave 2 free beyond the 4 + 6 already in use, and South is given them.
        Host.setValue(store, "eafc_shelf_num", 12);
        addArea(store, "South");
        // South is numbered after the existing areas: 003.
        assertEquals("003", store.getModel().getValue("eafc_area_no", 2));
        next(wizard);
        IFormView shelf = page(wizard, "eafc_sc_shelf");
        assertEquals(3, shelf.getModel().getEntryRowCount("eafc_store_entity"));
        Host.clickRow(shelf, "eafc_store_entity", 2);
        // South's two shelves start at 020, so the second is 021 and gets billno 0001-003-021.
        fillShelves(shelf, "020", 1, 1, 10);
        next(wizard);
        org = page(wizard, "fpy_sc_selorg");
        // The org page reloads the saved strategy 2 and orgA; adding orgB leaves two relation
        // rows.
        assertEquals("2", org.getModel().getValue("fpy_ctrlstrategy"));
        assertEquals(orgA.getPkValue(), org.getModel().getEntryEntity("fpy_entryentity").get(0).get("fpy_entry_arcorg.id"));
        Host.clickItem(org, "fpy_add_org");
        Host.pick(lastChild(org), orgB.getPkValue());
        Host.click(wizard, "eafc_save");

        DynamicObject edited = onlyStore();
        assertEquals("Main renamed", edited.getString("name"));
        DynamicObjectCollection areas = edited.getDynamicObjectCollection("eafc_entryentity");
        assertEquals(3, areas.size());
        assertEquals("South", areas.get(2).getString("eafc_area_name"));
        // The existing areas keep their 4 and 6 shelves, and the edit does not duplicate them.
        assertEquals(4, shelvesOf(areas.get(0)).length);
        assertEquals(6, shelvesOf(areas.get(1)).length);
        DynamicObject[] south = shelvesOf(areas.get(2));
        assertEquals(2, south.length);
        assertEquals("0001-003-021", south[1].getString("billno"));
        assertEquals(2, load("fpy_rel_arcorgdata", new QFilter("fpy_data_pk", "=", edited.getPkValue())).length);
        assertTrue(Host.isClosed(wizard));
    }

    @Test
    void anEditedStoreKeepsItsAreaEditsAndLosesTheUnusedAreaDeletedOnItsPage() {
        IFormView list = openList();
        throughShelfStep(newStore(list));
        Host.click(lastChild(list), "eafc_save");
        DynamicObject saved = onlyStore();
        // A spare area with status 0 is added straight to the saved record, outside the wizard.
        DynamicObject spare = saved.getDynamicObjectCollection("eafc_entryentity").addNew();
        spare.set("eafc_area_no", "003");
        spare.set("eafc_area_name", "Spare");
        spare.set("eafc_area_status", "0");
        Store.save(saved);

        Host.selectRows(list, saved.getPkValue());
        Host.clickItem(list, "view");
        IFormView wizard = lastChild(list);
        IFormView store = page(wizard, "eafc_sc_store");
        Host.setValue(store, "eafc_area_desc", "By the door", 0);
        // Unlike an area in use, the spare area with status 0 can be deleted on the page.
        Host.clickRow(store, "eafc_entryentity", 2);
        Host.clickItem(store, "deleteentry");
        next(wizard);
        next(wizard);
        Host.click(wizard, "eafc_save");
        assertTrue(Host.isClosed(wizard));
        DynamicObjectCollection areas = onlyStore().getDynamicObjectCollection("eafc_entryentity");
        assertEquals(Arrays.asList("001", "002"), Arrays.asList(areas.get(0).getString("eafc_area_no"), areas.get(1).getString("eafc_area_no")));
        assertEquals(2, areas.size());
        // The edit to area 001 is saved, and the spare area is gone.
        assertEquals("By the door", areas.get(0).getString("eafc_area_desc"));
    }

    @Test
    void aRefusedSaveOfAnEditedStoreIsShownAndTheWizardStaysOpen() {
        IFormView list = openList();
        throughShelfStep(newStore(list));
        Host.click(lastChild(list), "eafc_save");
        Host.selectRows(list, onlyStore().getPkValue());
        Host.clickItem(list, "view");
        IFormView wizard = lastChild(list);
        Host.setValue(page(wizard, "eafc_sc_store"), "name", "Main renamed");
        next(wizard);
        next(wizard);
        // Records refuses the store save op while this entry is in DENIED_OPS. Clearing it in
        // finally lifts the refusal even if the click throws.
        Records.DENIED_OPS.add(STORE + ".save");
        try {
            Host.click(wizard, "eafc_save");
        } finally {
            Records.clear();
        }
        assertFalse(Host.isClosed(wizard));
        // Only the first save's success message is on the list. The refused save adds a tip that
        // starts with the failure text and leaves the name as Main.
        assertEquals(1, Host.messages(list, "success").size());
        assertTrue(Host.messages(wizard, "tip").get(0).startsWith("保存失败"));
        assertEquals("Main", onlyStore().getString("name"));
    }

    @Test
    void closingAnUnsavedNewStoreAsksFirst() {
        IFormView list = openList();
        IFormView wizard = newStore(list);
        fillStore(wizard, "Main", "2", 5, false);
        // Closing an unsaved new store asks first. No keeps the wizard open, and Yes closes it
        // without saving or telling the list.
        Host.close(wizard);
        assertEquals(Collections.singletonList("库房信息没有保存，是否确认退出"), Host.messages(wizard, "confirm"));
        Host.answerConfirm(wizard, false);
        assertFalse(Host.isClosed(wizard));
        Host.close(wizard);
        Host.answerConfirm(wizard, true);
        assertTrue(Host.isClosed(wizard));
        assertEquals(0, load(STORE, null).length);
        assertTrue(Host.messages(list, "success").isEmpty());
    }
}
