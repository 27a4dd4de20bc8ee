// Stand-in of the kd.bos platform's host: does what the platform does for this module's plug-ins -
// opens forms, bills and lists as the menu does and delivers what a user does on a page; runs
// operations as a list's button does, runs scheduled tasks and upgrade services.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.bill.BillShowParameter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.print.PrintJob;
import kd.bos.ext.form.control.CountDown;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.PrintServiceHelper;

public final class Host {
    private Host() {
    }

    public static Object instantiate(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDBizException("Cannot create " + className + ": " + e);
        }
    }

    /** Runs an operation on stored records, as a list's toolbar button does for the selected rows. */
    public static OperationResult runOperation(String entity, String opKey, List<Object> pks) {
        DynamicObject[] objects = BusinessDataServiceHelper.load(pks.toArray(), EntityMetadataCache.getDataEntityType(entity));
        return Operations.execute(opKey, entity, objects, OperateOption.create());
    }

    /** Runs a scheduled task as the platform's scheduler does. */
    public static void runTask(String taskClass) {
        // Unlike the platform's scheduler, which hands the task the parameters set on its job,
        // this stub always passes an empty parameter map, so a task that reads its parameters
        // finds none.
        AbstractTask task = (AbstractTask) instantiate(taskClass);
        task.execute(RequestContext.get(), new HashMap<>());
    }

    /** Runs an upgrade service as the platform's upgrader does after the upgrade's SQL. */
    public static UpgradeResult runUpgrade(IUpgradeService service, String runningVersion) {
        return service.afterExecuteSqlWithResult(runningVersion, "eafc", "1", "upgrade.sql");
    }

    /** Prints records with a print template, as the platform's print button does; returns the print file's path. */
    public static String print(String templateId, String formId, List<Object> pks) {
        PrintJob job = new PrintJob("host", formId);
        job.setBillIds(pks);
        job.setTemplateId(templateId);
        return PrintServiceHelper.createPdfUrl(java.util.Collections.singletonList(job));
    }

    // ---------------------------------------------------------------- the user's part

    /** Opens a form from the platform's main page, as the menu does (its parent view is the main page). */
    public static IFormView open(FormShowParameter parameter) {
        return FormView.show(parameter, new FormView());
    }

    /** Opens a dynamic form by id. */
    public static IFormView openForm(String formId) {
        return openForm(formId, new HashMap<>());
    }

    /** Opens a dynamic form by id with custom params. */
    public static IFormView openForm(String formId, Map<String, Object> customParams) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParams(customParams);
        return open(parameter);
    }

    /** Opens a bill form: a new bill when pk is null, else the stored bill. */
    public static IFormView openBill(String formId, Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pk);
        parameter.setStatus(pk == null ? kd.bos.bill.OperationStatus.ADDNEW : kd.bos.bill.OperationStatus.EDIT);
        return open(parameter);
    }

    /** Opens the list of a bill form (or of a "_pc" list form). */
    public static IListView openList(String billFormId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        return (IListView) open(parameter);
    }

    /** Clicks a control (a button, label, image ...): its click listeners, then its operation if it has one. */
    public static void click(IFormView view, String key) {
        ((FormView) view).click(key);
    }

    /** Clicks a toolbar item: itemClick, then the operation of the item's key if the form has one. */
    public static void clickItem(IFormView view, String itemKey) {
        ((FormView) view).clickItem(itemKey);
    }

    /** Types a value into a header field, or into an entry field of the entry's current row. */
    public static void setValue(IFormView view, String field, Object value) {
        view.getModel().setValue(field, value);
    }

    /** Types a value into an entry field of a row. */
    public static void setValue(IFormView view, String field, Object value, int row) {
        view.getModel().setValue(field, value, row);
    }

    /** Selects list rows by pk. */
    public static void selectRows(IFormView list, Object... pks) {
        ((ListView) list).select(pks);
    }

    /** Chooses values in a list's filter container for a field (no values clear it); the list queries again. */
    public static void filterList(IFormView list, String field, Object... values) {
        ((ListView) list).setFilterValues(field, values);
    }

    /** Sends a custom control's event to the page, as the control does when the user acts on it. */
    public static void customEvent(IFormView view, String key, String eventName, String eventArgs) {
        ((FormView) view).customEvent(key, eventName, eventArgs);
    }

    /** Selects entry rows (the grid's key is the entry's key). */
    public static void selectEntryRows(IFormView view, String entryKey, int... rows) {
        EntryGrid grid = view.getControl(entryKey);
        grid.selectRows(rows);
    }

    /** Clicks an entry row: it becomes the selected and current row, and the row click listeners hear it. */
    public static void clickRow(IFormView view, String entryKey, int row) {
        EntryGrid grid = view.getControl(entryKey);
        grid.fireRowClick(row);
    }

    /** Clicks the hyperlink of a list row. */
    public static void clickHyperlink(IFormView list, Object pk, String fieldName) {
        ((ListView) list).clickHyperLink(pk, fieldName);
    }

    /** Clicks the hyperlink of an entry row's cell. */
    public static void clickHyperlink(IFormView view, String entryKey, String fieldName, int row) {
        EntryGrid grid = view.getControl(entryKey);
        grid.fireHyperLinkClick(fieldName, row);
    }

    /** Clicks a tree node. */
    public static void clickTreeNode(IFormView view, String treeKey, String parentId, String nodeId) {
        TreeView tree = view.getControl(treeKey);
        tree.treeNodeClick(parentId, nodeId);
    }

    /** Expands a tree node whose children are not loaded yet. */
    public static void expandTreeNode(IFormView view, String treeKey, String parentId, String nodeId) {
        TreeView tree = view.getControl(treeKey);
        tree.fireExpand(parentId, nodeId);
    }

    /** Types text into a search box and presses enter. */
    public static void search(IFormView view, String searchKey, String text) {
        Search search = view.getControl(searchKey);
        search.fireSearch(text);
    }

    /** Answers the confirm the page shows: true for Yes or OK. */
    public static void answerConfirm(IFormView view, boolean yes) {
        ((FormView) view).answerConfirm(yes);
    }

    /** Lets a countdown run to its end. */
    public static void endCountdown(IFormView view, String key) {
        CountDown countDown = view.getControl(key);
        countDown.fireEnd();
    }

    /** Picks rows in a lookup list: they go back to the opener and the lookup closes. */
    public static void pick(IFormView lookup, Object... pks) {
        ((ListView) lookup).pick(pks);
    }

    /** Closes a page as its close button does. */
    public static void close(IFormView view) {
        view.close();
    }

    /** The texts of the messages, notifications and confirms the page showed, in order. */
    public static List<String> messages(IFormView view) {
        List<String> texts = new ArrayList<>();
        for (String[] message : ((FormView) view).getMessages()) {
            texts.add(message[1]);
        }
        return texts;
    }

    /** The texts the page showed of one kind: tip, error, success, message, confirm, result or url. */
    public static List<String> messages(IFormView view, String kind) {
        List<String> texts = new ArrayList<>();
        for (String[] message : ((FormView) view).getMessages()) {
            if (message[0].equals(kind)) {
                texts.add(message[1]);
            }
        }
        return texts;
    }

    /** The pages opened from this page, in order (closed ones too). */
    public static List<FormView> children(IFormView view) {
        return ((FormView) view).getChildren();
    }

    /** The close callbacks (action id, returned data) the page got from the pages it opened. */
    public static List<ClosedCallBackEvent> closedCallBacks(IFormView view) {
        return ((FormView) view).getClosedCallBacks();
    }

    /** The rows a list shows. */
    public static List<DynamicObject> rows(IFormView list) {
        return ((ListView) list).getRows();
    }

    /** Whether the page has closed. */
    public static boolean isClosed(IFormView view) {
        return ((FormView) view).isClosed();
    }
}
