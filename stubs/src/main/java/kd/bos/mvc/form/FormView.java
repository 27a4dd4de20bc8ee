// Stand-in of the kd.bos platform: the form engine's view of an open page. It opens a form from its
// metadata (plug-ins, controls, entity), runs the lifecycle, the form operations, closing with the
// opener's callback, confirms, and records the messages and notifications shown.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import standin.Host;
import standin.Meta;
import standin.Operations;

public class FormView implements IFormView {
    /** The open pages by page id. */
    private static final Map<String, FormView> PAGES = new HashMap<>();
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.ext.form.control.", "kd.bos.list.",
        "kd.bos.form.container.", "kd.bos.form.cardentry.", "kd.bos.form.field."};

    protected final FormShowParameter parameter;
    protected final Meta meta;
    protected final String entityId;
    protected final List<IFormPlugin> plugins = new ArrayList<>();
    protected final AbstractFormDataModel model;
    private final FormView parent;
    private final List<FormView> children = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, List<ItemClickListener>> itemListeners = new HashMap<>();
    private final PageCache pageCache;
    private final List<String[]> messages = new ArrayList<>();
    private final List<ClosedCallBackEvent> closedCallBacks = new ArrayList<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enable = new HashMap<>();
    private ConfirmCallBackListener pendingConfirm;
    private MessageBoxOptions pendingOptions;
    private Object returnData;
    private boolean closed;

    /** The platform's main page: the parent of the pages the menu opens. */
    public FormView() {
        this.parameter = new FormShowParameter();
        parameter.setFormId("bos_mainpage");
        this.meta = null;
        this.entityId = null;
        this.model = null;
        this.parent = null;
        this.pageCache = new PageCache(parameter.getPageId());
        PAGES.put(getPageId(), this);
    }

    protected FormView(FormShowParameter parameter, FormView parent, Meta meta, List<String> pluginClasses) {
        this.parameter = parameter;
        this.parent = parent;
        this.meta = meta;
        this.entityId = meta.entity();
        this.pageCache = new PageCache(parameter.getPageId());
        this.model = new AbstractFormDataModel(EntityMetadataCache.getDataEntityType(entityId), plugins) {
        };
        for (String className : pluginClasses) {
            IFormPlugin plugin = (IFormPlugin) Host.instantiate(className);
            plugin.setView(this);
            plugins.add(plugin);
        }
    }

    /** Opens a form as a child of the parent page: a list, a bill or a dynamic form, by the parameter. */
    public static FormView show(FormShowParameter parameter, FormView parent) {
        FormView view;
        if (parameter instanceof ListShowParameter) {
            view = new ListView((ListShowParameter) parameter, parent);
        } else if (parameter instanceof BillShowParameter) {
            view = new BillView((BillShowParameter) parameter, parent);
        } else {
            Meta meta = Meta.get(parameter.getFormId());
            view = new FormView(parameter, parent, meta, meta.plugins());
        }
        view.open();
        return view;
    }

    private void open() {
        if (parent != null) {
            String target = parameter.getOpenStyle().getTargetKey();
            if (parameter.getOpenStyle().getShowType() == ShowType.InContainer && target != null) {
                for (FormView old : parent.children) {
                    if (!old.closed && target.equals(old.parameter.getOpenStyle().getTargetKey())) {
                        old.dispose();
                    }
                }
            }
            parent.children.add(this);
        }
        PAGES.put(getPageId(), this);
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(parameter, parameter);
        for (IFormPlugin plugin : plugins) {
            plugin.preOpenForm(preOpen);
        }
        if (preOpen.isCancel()) {
            refuseOpen(preOpen.getCancelMessage());
            return;
        }
        for (IFormPlugin plugin : plugins) {
            plugin.initialize();
        }
        for (IFormPlugin plugin : plugins) {
            plugin.registerListener(new EventObject(this));
        }
        if (loadData()) {
            for (IFormPlugin plugin : plugins) {
                plugin.afterCreateNewData(new EventObject(model));
            }
        }
        for (IFormPlugin plugin : plugins) {
            plugin.beforeBindData(new EventObject(this));
        }
        bindData();
        for (IFormPlugin plugin : plugins) {
            plugin.afterBindData(new EventObject(this));
        }
    }

    /** A plug-in refused the opening: the page closes at once, and its message shows here and on the opener. */
    private void refuseOpen(String message) {
        message("error", message);
        if (parent != null) {
            parent.message("error", message);
        }
        dispose();
    }

    /** Puts the page's data in the model: a new record, with the form's default values; true for new data. */
    protected boolean loadData() {
        model.createNewData();
        JSONObject defaults = meta.json.getJSONObject("defaults");
        if (defaults != null) {
            for (String key : defaults.keySet()) {
                model.getDataEntity().set(key, defaults.get(key));
            }
        }
        return true;
    }

    /** Shows the data (a list queries its rows here). */
    protected void bindData() {
    }

    /** Closes the page and its children without events (replaced in its container, or its parent closed). */
    private void dispose() {
        closed = true;
        PAGES.remove(getPageId());
        for (FormView child : children) {
            if (!child.closed) {
                child.dispose();
            }
        }
    }

    // ---------------------------------------------------------------- IFormView

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public AbstractFormDataModel getModel() {
        return model;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            String type = controlTypes().get(key);
            if (type == null) {
                return null;
            }
            control = newControl(type);
            control.setKey(key);
            control.setView(this);
            controls.put(key, control);
        }
        return (T) control;
    }

    /** The control key -> control class simple name, from the form's metadata. */
    protected Map<String, String> controlTypes() {
        return meta == null ? new HashMap<>() : meta.controls();
    }

    private static Control newControl(String type) {
        for (String pkg : CONTROL_PACKAGES) {
            try {
                return (Control) Class.forName(pkg + type).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException notHere) {
                // try the next package
            } catch (ReflectiveOperationException e) {
                throw new KDBizException("Cannot create control " + type + ": " + e);
            }
        }
        throw new KDBizException("Unknown control class " + type);
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    @Override
    public FormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return PAGES.get(pageId);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        show(parameter, this);
    }

    /** Fires beforeClosed (cancellable), closes, then calls the opener's close callback with the returned data. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        for (IFormPlugin plugin : plugins) {
            plugin.beforeClosed(before);
        }
        if (before.isCancel()) {
            return;
        }
        dispose();
        if (parent != null) {
            CloseCallBack callBack = parameter.getCloseCallBack();
            ClosedCallBackEvent event = new ClosedCallBackEvent(this, callBack == null ? null : callBack.getActionId(), returnData);
            parent.closedCallBacks.add(event);
            if (callBack != null && callBack.getPlugin() != null) {
                callBack.getPlugin().closedCallBack(event);
            }
        }
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    /** The stand-in is synchronous: there are no pending client actions to send. */
    @Override
    public void sendFormAction(IFormView view) {
    }

    /** beforeDoOperation (cancellable) -> the operation -> afterDoOperation, on this page's plug-ins. */
    @Override
    public OperationResult invokeOperation(String operateKey) {
        FormOperate operate = new FormOperate(operateKey, this);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, selectedRowsForOperation());
        for (IFormPlugin plugin : plugins) {
            plugin.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            return null;
        }
        OperationResult result = doOperation(operateKey, operationType(operateKey), operate.getOption());
        if (result != null && !result.isSuccess()) {
            message("error", result.getMessage());
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        for (IFormPlugin plugin : plugins) {
            plugin.afterDoOperation(after);
        }
        return result;
    }

    protected ListSelectedRowCollection selectedRowsForOperation() {
        return new ListSelectedRowCollection();
    }

    /** The type of an operation: from the metadata, or a standard operation of the same name. */
    private String operationType(String operateKey) {
        JSONObject op = meta == null ? null : meta.operation(operateKey);
        if (op != null) {
            return op.getString("type");
        }
        if (Operations.isStandard(operateKey)) {
            return operateKey;
        }
        throw new KDBizException("Form " + parameter.getFormId() + " has no operation " + operateKey);
    }

    /** Whether the form's metadata binds an operation to this key (a button or toolbar item). */
    public boolean hasOperation(String key) {
        return meta != null && meta.operation(key) != null;
    }

    /** Runs an operation on the page's record; returns null for an operation with no data result. */
    protected OperationResult doOperation(String operateKey, String type, OperateOption option) {
        if (model == null) {
            return null;
        }
        switch (type) {
            case "donothing":
                // A custom operation with no data effect succeeds, as the platform's does.
                return new OperationResult();
            case "new":
                model.createNewData();
                parameter.setStatus(OperationStatus.ADDNEW);
                for (IFormPlugin plugin : plugins) {
                    plugin.afterCreateNewData(new EventObject(model));
                }
                return null;
            case "refresh":
                refresh();
                return null;
            case "newentry":
                model.createNewEntryRow(entryOf(operateKey));
                return null;
            case "deleteentry":
                String entry = entryOf(operateKey);
                EntryGrid grid = getControl(entry);
                int[] rows = grid == null ? new int[0] : grid.getSelectRows();
                if (rows.length == 0 && model.getEntryCurrentRowIndex(entry) >= 0) {
                    rows = new int[]{model.getEntryCurrentRowIndex(entry)};
                }
                model.deleteEntryRows(entry, rows);
                if (grid != null) {
                    grid.selectRows(new int[0]);
                }
                return null;
            case "moveentryup":
            case "moveentrydown":
                moveEntryRows(entryOf(operateKey), "moveentryup".equals(type));
                return null;
            default:
                OperationResult result = Operations.execute(operateKey, entityId, new DynamicObject[]{model.getDataEntity(true)}, option);
                if (result.isSuccess() && !"delete".equals(type)) {
                    parameter.setStatus(OperationStatus.EDIT);
                }
                return result;
        }
    }

    /** Moves the selected rows (or the current row) of an entry one place up or down, then fires afterMoveEntryUp/Down. */
    private void moveEntryRows(String entry, boolean up) {
        EntryGrid grid = getControl(entry);
        int[] rows = grid == null ? new int[0] : grid.getSelectRows().clone();
        if (rows.length == 0 && model.getEntryCurrentRowIndex(entry) >= 0) {
            rows = new int[]{model.getEntryCurrentRowIndex(entry)};
        }
        java.util.Arrays.sort(rows);
        List<DynamicObject> entryRows = model.getEntryEntity(entry);
        int[] moved = new int[rows.length];
        for (int n = 0; n < rows.length; n++) {
            int i = up ? rows[n] : rows[rows.length - 1 - n];
            int j = up ? i - 1 : i + 1;
            boolean free = j >= 0 && j < entryRows.size() && java.util.Arrays.binarySearch(rows, j) < 0;
            if (free) {
                DynamicObject row = entryRows.get(i);
                entryRows.set(i, entryRows.get(j));
                entryRows.set(j, row);
            }
            moved[up ? n : rows.length - 1 - n] = free ? j : i;
        }
        if (grid != null) {
            grid.selectRows(moved);
        }
        AfterMoveEntryEventArgs event = new AfterMoveEntryEventArgs(model.getDataEntityType().getProperty(entry), moved);
        for (IFormPlugin plugin : plugins) {
            if (up) {
                plugin.afterMoveEntryUp(event);
            } else {
                plugin.afterMoveEntryDown(event);
            }
        }
    }

    /** The entry an entry operation acts on: the op's "entry", or the entity's first entry. */
    private String entryOf(String operateKey) {
        JSONObject op = meta.operation(operateKey);
        String entry = op == null ? null : op.getString("entry");
        if (entry == null) {
            entry = meta.entries().isEmpty() ? null : meta.entries().keySet().iterator().next();
        }
        if (entry == null) {
            throw new KDBizException("Form " + parameter.getFormId() + " has no entry for " + operateKey);
        }
        return entry;
    }

    /** Reloads the page's record from the store (a new record stays as it is). */
    protected void refresh() {
        Object pk = model.getDataEntity().getPkValue();
        DynamicObject stored = pk == null ? null : standin.Store.loadSingle(entityId, pk);
        if (stored != null) {
            model.setDataEntity(stored);
        }
    }

    /**
     * Does nothing in this stub, where the platform sends the model's current values to the
     * client; the host here reads the model directly.
     */
    @Override
    public void updateView() {
    }

    /**
     * Also a no-op in this stub; the platform refreshes only this field or control on the client.
     */
    @Override
    public void updateView(String key) {
    }

    /**
     * Only recorded for getVisible, per key, with a later call overwriting an earlier one; nothing
     * is hidden in this stub, while the platform shows or hides the controls on the client. A key
     * that names no control is recorded all the same.
     */
    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    /**
     * Only recorded for getEnable, a later call overwriting an earlier one; the platform locks or
     * unlocks the controls on the client.
     */
    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            this.enable.put(key, enable);
        }
    }

    /**
     * Stored under key#rowIndex: "qty" on row 2 gives "qty#2", read back only by
     * getEnable("qty#2"), never by getEnable("qty"); the platform locks or unlocks that cell on
     * the client.
     */
    @Override
    public void setEnable(Boolean enable, int rowIndex, String... keys) {
        for (String key : keys) {
            this.enable.put(key + "#" + rowIndex, enable);
        }
    }

    @Override
    public void setFormTitle(LocaleString title) {
        parameter.setCaption(title == null ? null : title.getLocaleValue());
    }

    /**
     * Each notification is only appended to getMessages in this stub; the platform shows it to the
     * user on the client.
     */
    @Override
    public void showTipNotification(String message) {
        message("tip", message);
    }

    @Override
    public void showErrorNotification(String message) {
        message("error", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        message("success", message);
    }

    @Override
    public void showMessage(String message) {
        message("message", message);
    }

    /**
     * The type argument is ignored in this stub and the detail, when not null, is joined after a
     * newline into one recorded text; the platform uses the type for the kind of message box it
     * shows.
     */
    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        message("message", detail == null ? message : message + "\n" + detail);
    }

    /**
     * Nothing is shown and the call returns at once; the answer comes only through answerConfirm,
     * where the platform waits for the user's click in a dialog. A second confirm before an answer
     * replaces the first one's listener and options, so the first never gets its callback.
     */
    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        message("confirm", message);
        pendingConfirm = listener;
        pendingOptions = options;
    }

    /**
     * The confirm type is ignored in this stub; the platform uses it to pick the kind of confirm
     * box it shows.
     */
    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(message, options, listener);
    }

    /**
     * Recorded as text in this stub: title "Save" and message "saved" give "Save: saved", a null
     * message gives just "Save", then one line per error or validation message; the platform shows
     * the result to the user instead.
     */
    @Override
    public void showOperationResult(OperationResult result, String title) {
        StringBuilder text = new StringBuilder(result.getMessage() == null ? title : title + ": " + result.getMessage());
        for (kd.bos.entity.operate.result.OperateErrorInfo error : result.getAllErrorOrValidateInfo()) {
            text.append('\n').append(error.getMessage());
        }
        message("result", text.toString());
    }

    /**
     * Only recorded in this stub; the platform opens the address in the user's browser.
     */
    @Override
    public void openUrl(String url) {
        message("url", url);
    }

    // ---------------------------------------------------------------- the stand-in host's part

    private void message(String kind, String text) {
        messages.add(new String[]{kind, text});
    }

    /** The messages shown on the page, in order, as {kind, text}: tip, error, success, message, confirm, result, url. */
    public List<String[]> getMessages() {
        return messages;
    }

    /** Answers the confirm the page waits on: OK and Yes give Yes; otherwise No, or Cancel on an OK/Cancel box. */
    public void answerConfirm(boolean yes) {
        ConfirmCallBackListener listener = pendingConfirm;
        if (listener == null) {
            throw new KDBizException("No confirm is waiting for an answer on " + parameter.getFormId());
        }
        pendingConfirm = null;
        MessageBoxResult result = yes ? MessageBoxResult.Yes : pendingOptions == MessageBoxOptions.YesNo ? MessageBoxResult.No : MessageBoxResult.Cancel;
        listener.getPlugin().confirmCallBack(new MessageBoxClosedEvent(this, listener.getCallBackId(), result));
    }

    /** Registers an item listener on a toolbar of this key, or on the toolbar item of this key. */
    public void addItemClickListener(String key, ItemClickListener listener) {
        Control control = getControl(key);
        if (control instanceof Toolbar) {
            ((Toolbar) control).addItemClickListener(listener);
        } else {
            itemListeners.computeIfAbsent(key, k -> new ArrayList<>()).add(listener);
        }
    }

    /** A user's click on a toolbar item: itemClick to the listeners, then the item's operation if it has one. */
    public void clickItem(String itemKey) {
        Set<ItemClickListener> listeners = new LinkedHashSet<>();
        Object source = this;
        for (Control control : controls.values()) {
            if (control instanceof Toolbar && !((Toolbar) control).getItemClickListeners().isEmpty()) {
                listeners.addAll(((Toolbar) control).getItemClickListeners());
                source = control;
            }
        }
        listeners.addAll(itemListeners.getOrDefault(itemKey, new ArrayList<>()));
        listeners.addAll(defaultItemListeners());
        for (ItemClickListener listener : listeners) {
            listener.itemClick(new ItemClickEvent(source, itemKey));
        }
        String operateKey = itemOperation(itemKey);
        if (!closed && (hasOperation(operateKey) || Operations.isStandard(operateKey))) {
            invokeOperation(operateKey);
        }
    }


    /** The operation a toolbar item runs: the metadata's "items" binding, or the operation of the item's own key. */
    private String itemOperation(String itemKey) {
        JSONObject items = meta == null ? null : meta.json.getJSONObject("items");
        return items != null && items.containsKey(itemKey) ? items.getString(itemKey) : itemKey;
    }

    /** A user's event on a custom control, delivered to the page's plug-ins. */
    public void customEvent(String key, String eventName, String eventArgs) {
        CustomEventArgs event = new CustomEventArgs(getControl(key), key, eventName, eventArgs);
        for (IFormPlugin plugin : plugins) {
            plugin.customEvent(event);
        }
    }

    /** The listeners that hear every toolbar item without registering (none on a form). */
    protected List<ItemClickListener> defaultItemListeners() {
        return new ArrayList<>();
    }

    /** A user's click on a control: its click listeners, then the operation bound to it, if any, unless beforeClick cancelled it. */
    public void click(String key) {
        Control control = getControl(key);
        if (control == null) {
            throw new KDBizException("Form " + parameter.getFormId() + " has no control " + key);
        }
        if (!control.fireClick()) {
            return;
        }
        String operateKey = operationOf(key);
        if (!closed && operateKey != null) {
            invokeOperation(operateKey);
        }
    }

    /** The operation a control triggers: the one of the same key, or the one naming the control as its "control". */
    private String operationOf(String key) {
        if (hasOperation(key)) {
            return key;
        }
        JSONObject ops = meta == null ? null : meta.json.getJSONObject("operations");
        if (ops != null) {
            for (String operateKey : ops.keySet()) {
                if (key.equals(ops.getJSONObject(operateKey).getString("control"))) {
                    return operateKey;
                }
            }
        }
        return null;
    }

    public boolean isClosed() {
        return closed;
    }

    /** The pages opened from this page, in order (closed ones too). */
    public List<FormView> getChildren() {
        return children;
    }

    /** The close callbacks this page received from the pages it opened. */
    public List<ClosedCallBackEvent> getClosedCallBacks() {
        return closedCallBacks;
    }

    /** The visibility a plug-in set for a key, or null when none was set. */
    public Boolean getVisible(String key) {
        return visible.get(key);
    }

    /** Whether a plug-in enabled (true) or disabled (false) a key, or null when none did. */
    public Boolean getEnable(String key) {
        return enable.get(key);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + parameter.getFormId() + ", " + getPageId() + ")";
    }

    private static final class PageCache implements IPageCache {
        private final String pageId;
        private final Map<String, String> values = new HashMap<>();

        PageCache(String pageId) {
            this.pageId = pageId;
        }

        @Override
        public String get(String key) {
            return values.get(key);
        }

        @Override
        public void put(String key, String value) {
            values.put(key, value);
        }

        @Override
        public void remove(String key) {
            values.remove(key);
        }

        @Override
        public String getPageId() {
            return pageId;
        }
    }
}
