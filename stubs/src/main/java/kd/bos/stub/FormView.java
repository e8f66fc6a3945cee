// Stand-in of the host platform: an opened form with its plug-ins, model and controls; its public
// methods beyond IFormView are what a person does on the form and what a person sees.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeSetItemValueEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Html;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FormView implements IFormView {
    private static final List<String> PLAIN_TYPES =
        List.of("text", "multilang", "boolean", "long", "decimal", "date", "combo");
    protected final FormShowParameter param;
    protected final Meta meta;
    protected final Map<String, Object> section;
    private final FormView parent;
    private final String pageId = UUID.randomUUID().toString();
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    /** Field -> type of the model's fields (header, entries and list fields). */
    protected final Map<String, String> fieldTypes = new ConcurrentHashMap<>();
    protected final Map<String, Control> controls = new ConcurrentHashMap<>();
    private final Map<String, String> cache = new ConcurrentHashMap<>();
    private final Map<String, Boolean> enabled = new ConcurrentHashMap<>();
    private final Map<String, Boolean> visible = new ConcurrentHashMap<>();
    private final List<String> messages = Collections.synchronizedList(new ArrayList<>());
    private final List<String> tips = Collections.synchronizedList(new ArrayList<>());
    private final List<String> confirms = Collections.synchronizedList(new ArrayList<>());
    private final List<OperationResult> operationResults = Collections.synchronizedList(new ArrayList<>());
    private final List<FormView> shownForms = Collections.synchronizedList(new ArrayList<>());
    private ConfirmCallBackListener confirmListener;
    private Model model;
    private boolean closed;
    private final IPageCache pageCache = new IPageCache() {
        @Override
        public String get(String key) {
            return cache.get(key);
        }

        @Override
        public void put(String key, String value) {
            if (value == null) {
                cache.remove(key);
            } else {
                cache.put(key, value);
            }
        }

        @Override
        public void remove(String key) {
            cache.remove(key);
        }
    };

    protected FormView(FormShowParameter param, FormView parent, Meta meta, String section) {
        this.param = param;
        this.parent = parent;
        // A form over another form's entity (metadata "entity") has its own name and sections.
        this.meta = meta.json.containsKey("entity") ? Meta.of((String)meta.json.get("entity")) : meta;
        if (param.getCaption() == null) {
            param.setCaption(meta.name());
        }
        Map<String, Object> s = meta.section(section);
        this.section = s == null ? Map.of() : s;
        fieldTypes.putAll(this.meta.fields());
        this.meta.entries().values().forEach(fieldTypes::putAll);
    }

    /** Opens the edit form on new data, a copy of the stored record (pk) or a copy without ids (pk + ADDNEW). */
    void open() {
        Object pk = param instanceof BillShowParameter ? ((BillShowParameter)param).getPkId() : null;
        boolean copy = pk != null && param.getStatus() == OperationStatus.ADDNEW;
        DynamicObject data = pk == null ? Store.create(meta.id) : Store.get(meta.id, pk).copy();
        if (copy) {
            data.set("id", 0L);
            meta.entries().keySet()
                .forEach(entry -> data.getDynamicObjectCollection(entry).forEach(row -> row.set("id", 0L)));
        }
        start(data);
        EventObject e = new EventObject(model);
        if (pk == null) {
            fire(AbstractFormPlugin.class, p -> p.afterCreateNewData(e));
        } else if (copy) {
            fire(AbstractFormPlugin.class, p -> p.afterCopyData(e));
        } else {
            fire(AbstractFormPlugin.class, p -> p.afterLoadData(e));
        }
        model.setDataChanged(false);
        fire(AbstractFormPlugin.class, p -> p.afterBindData(e));
    }

    /** Builds the model, creates the plug-ins the metadata binds, fires initialize and registerListener. */
    protected void start(DynamicObject data) {
        model = new Model(this, data);
        for (Object name : (List<?>)section.getOrDefault("plugins", List.of())) {
            AbstractFormPlugin plugin = newInstance((String)name);
            plugin.setView(this);
            plugins.add(plugin);
        }
        fire(AbstractFormPlugin.class, AbstractFormPlugin::initialize);
        EventObject e = new EventObject(this);
        fire(AbstractFormPlugin.class, p -> p.registerListener(e));
    }

    @SuppressWarnings("unchecked")
    private static <T> T newInstance(String className) {
        try {
            return (T)Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stand-in only: fires an event on every plug-in of that type, in binding order. */
    public <T> void fire(Class<T> type, Consumer<T> event) {
        for (AbstractFormPlugin plugin : plugins) {
            if (type.isInstance(plugin)) {
                event.accept(type.cast(plugin));
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T)controls.computeIfAbsent(key, this::newControl);
    }

    private Control newControl(String key) {
        Object type = ((Map<?, ?>)section.getOrDefault("controls", Map.of())).get(key);
        String fieldType = fieldTypes.get(key);
        if (type == null && fieldType != null) {
            type = "combo".equals(fieldType) ? "ComboEdit" : PLAIN_TYPES.contains(fieldType) ? "Control" : "BasedataEdit";
        }
        if (type == null) {
            return null;
        }
        switch ((String)type) {
            case "Button": return new Button(key);
            case "TreeView": return new TreeView(key);
            case "Search": return new Search(key);
            case "EntryGrid": return new EntryGrid(key);
            case "Html": return new Html(key);
            case "RichTextEditor": return new RichTextEditor(key);
            case "BillList": return new BillList(key, this);
            case "ComboEdit": return new ComboEdit(key);
            case "BasedataEdit": return new BasedataEdit(key);
            default: return new Control(key);
        }
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return param;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public void showTipNotification(String msg) {
        // Only recorded for getTips; the host shows the tip on the client.
        tips.add(msg);
    }

    @Override
    public void showMessage(String msg) {
        // Only recorded for getMessages; the host shows a message box on the client.
        messages.add(msg);
    }

    @Override
    public void showOperationResult(OperationResult result) {
        operationResults.add(result);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
        ConfirmCallBackListener listener) {
        showConfirm(msg, detail, options, type, listener, null);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
        ConfirmCallBackListener listener, Map<Integer, String> btnNames) {
        // Only the text is kept, and the latest listener replaces any earlier one. The options,
        // confirm type and button names are ignored, whereas the host shows a message box built
        // from them.
        confirms.add(detail == null || detail.isEmpty() ? msg : msg + "\n" + detail);
        confirmListener = listener;
    }

    /** Opens the child form; it knows this page as its parent. */
    @Override
    public void showForm(FormShowParameter child) {
        child.setParentPageId(pageId);
        shownForms.add(Host.open(child, this));
    }

    /** Closes the form unless a plug-in cancels; the parent hears of it through the close callback. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        fire(AbstractFormPlugin.class, p -> p.beforeClosed(e));
        if (e.isCancel()) {
            return;
        }
        closed = true;
        Host.closed(this);
        CloseCallBack callBack = param.getCloseCallBack();
        if (parent != null && callBack != null) {
            ClosedCallBackEvent ce = new ClosedCallBackEvent(parent, callBack.getActionId(), returnData());
            ((AbstractFormPlugin)callBack.getPlugin()).closedCallBack(ce);
        }
    }

    /** What the form hands back to its parent when it closes. */
    protected Object returnData() {
        return null;
    }

    /**
     * Runs an operation: beforeDoOperation, unless cancelled the host's action and, when it succeeded, its
     * service plug-ins (an exception of one fails the operation), then afterDoOperation. A failed result is shown.
     */
    @Override
    public OperationResult invokeOperation(String opKey) {
        FormOperate op = new FormOperate(opKey, OperateOption.create());
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        before.setListSelectedData(selection());
        fire(AbstractFormPlugin.class, p -> p.beforeDoOperation(before));
        if (before.cancel) {
            return null;
        }
        Object def = ((Map<?, ?>)section.getOrDefault("operations", Map.of())).get(opKey);
        Object type = def instanceof Map ? ((Map<?, ?>)def).get("type") : def;
        OperationResult done = execute(type == null ? "donothing" : (String)type, before);
        Object services = def instanceof Map && done.isSuccess() ? ((Map<?, ?>)def).get("plugins") : null;
        try {
            for (Object name : services == null ? List.of() : (List<?>)services) {
                AbstractOperationServicePlugIn service = newInstance((String)name);
                service.setOption(op.getOption());
                service.afterExecuteOperationTransaction(new AfterOperationArgs());
            }
        } catch (RuntimeException e) {
            done = new OperationResult(false, e.getMessage());
        }
        OperationResult result = done;
        if (!result.isSuccess()) {
            showOperationResult(result);
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, opKey, result);
        fire(AbstractFormPlugin.class, p -> p.afterDoOperation(after));
        return result;
    }

    /** The rows an operation runs on by default. */
    protected ListSelectedRowCollection selection() {
        return new ListSelectedRowCollection();
    }

    /** The host's action of an operation ("save", "newentry:<entry>", ...); a save refused by SaveServiceHelper fails. */
    protected OperationResult execute(String type, BeforeDoOperationEventArgs args) {
        String[] action = type.split(":");
        switch (action[0]) {
            case "save":
            case "submit":
                DynamicObject[] data = {model.getDataEntity()};
                OperationResult saved = SaveServiceHelper.saveOperate(meta.id, data, OperateOption.create());
                if (saved.isSuccess()) {
                    model.setDataChanged(false);
                }
                return saved;
            case "new":
                model = new Model(this, Store.create(meta.id));
                EventObject e = new EventObject(model);
                fire(AbstractFormPlugin.class, p -> p.afterCreateNewData(e));
                fire(AbstractFormPlugin.class, p -> p.afterBindData(e));
                break;
            case "delete":
                Store.delete(meta.id, model.getDataEntity().getPkValue());
                break;
            case "close":
                close();
                break;
            case "newentry":
                model.createNewEntryRow(action[1]);
                break;
            case "deleteentry":
            case "moveentryup":
            case "moveentrydown":
                changeEntryRows(action[0], action[1]);
                break;
            default:
                break;
        }
        return new OperationResult(true, "");
    }

    /** Deletes or moves the rows selected in the entry's grid. */
    private void changeEntryRows(String action, String entry) {
        EntryGrid grid = getControl(entry);
        DynamicObjectCollection rows = model.getEntryEntity(entry);
        int[] selected = grid.getSelectRows().clone();
        Arrays.sort(selected);
        if ("deleteentry".equals(action)) {
            for (int i = selected.length - 1; i >= 0; i--) {
                rows.remove(selected[i]);
            }
            selected = new int[0];
        }
        int step = "moveentryup".equals(action) ? -1 : 1;
        for (int i = 0; i < selected.length; i++) {
            int k = step < 0 ? i : selected.length - 1 - i;
            if (selected[k] + step >= 0 && selected[k] + step < rows.size()) {
                Collections.swap(rows, selected[k], selected[k] + step);
                selected[k] += step;
            }
        }
        grid.selectRows(selected);
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        Arrays.stream(keys).forEach(k -> enabled.put(k, value));
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        Arrays.stream(keys).forEach(k -> visible.put(k, value));
    }

    /**
     * The body is empty here. In the host, this call pushes the named control's current value to
     * the client.
     */
    @Override
    public void updateView(String key) {
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return Host.page(pageId);
    }

    @Override
    public FormView getParentView() {
        return parent;
    }

    @Override
    public <T> T getService(Class<T> type) {
        // Only the page cache is served, and any other type gives null. The host view also serves
        // other services, such as the client view proxy.
        return type == IPageCache.class ? type.cast(pageCache) : null;
    }

    // ---- what a person does ----

    /** A person sets a field (row of its entry, 0 for a header field): beforeSetItemValue, then the model's setValue. */
    public void setValue(String key, Object value, int row) {
        BeforeSetItemValueEventArgs e = new BeforeSetItemValueEventArgs(model.getProperty(key));
        fire(AbstractFormPlugin.class, p -> p.beforeSetItemValue(e));
        String type = fieldTypes.get(key);
        if (value != null && !e.getQFilters().isEmpty() && Meta.of(type) != null) {
            DynamicObject target = value instanceof DynamicObject ? (DynamicObject)value : Store.get(type, value);
            if (target == null || !Store.matches(target, e.getQFilters().toArray(new QFilter[0]))) {
                return;
            }
        }
        model.setValue(key, value, row);
    }

    public void setValue(String key, Object value) {
        setValue(key, value, 0);
    }

    /** A person clicks a button: beforeClick, unless cancelled click, on the plug-ins that listen to it. */
    public void click(String key) {
        Control control = getControl(key);
        BeforeClickEvent before = new BeforeClickEvent(control);
        control.clickListeners.forEach(p -> p.beforeClick(before));
        if (!before.isCancel()) {
            EventObject e = new EventObject(control);
            control.clickListeners.forEach(p -> p.click(e));
        }
    }

    /** A person clicks a toolbar item: beforeItemClick, unless cancelled the item's operation (metadata "items"). */
    public void clickItem(String itemKey) {
        String opKey = (String)((Map<?, ?>)section.getOrDefault("items", Map.of())).get(itemKey);
        BeforeItemClickEvent e = new BeforeItemClickEvent(this, itemKey);
        fire(AbstractFormPlugin.class, p -> p.beforeItemClick(e));
        if (!e.isCancel() && opKey != null && !opKey.isEmpty()) {
            invokeOperation(opKey);
        }
    }

    /** A person opens a base data field's F7: the list parameter, or null when a listener cancels. */
    public ListShowParameter f7(String key, int row) {
        BasedataEdit edit = getControl(key);
        ListShowParameter list = new ListShowParameter();
        list.setBillFormId(fieldTypes.get(key));
        list.setLookUp(true);
        if (edit.getQFilter() != null) {
            list.getListFilterParameter().getQFilters().add(edit.getQFilter());
        }
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, model.getProperty(key), row, list);
        edit.f7Listeners.forEach(l -> l.beforeF7Select(e));
        return e.isCancel() ? null : list;
    }

    public ListShowParameter f7(String key) {
        return f7(key, 0);
    }

    /** A person answers the open confirm: confirmCallBack on the plug-in that asked. */
    public void answer(MessageBoxResult result) {
        ConfirmCallBackListener listener = confirmListener;
        confirmListener = null;
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, listener.getCallBackId(), result);
        ((AbstractFormPlugin)listener.getPlugin()).confirmCallBack(e);
    }

    // ---- what a person sees ----

    public List<String> getMessages() {
        return messages;
    }

    public List<String> getTips() {
        return tips;
    }

    /** Confirms shown: the message, then a new line and the detail when there is one. */
    public List<String> getConfirms() {
        return confirms;
    }

    public List<OperationResult> getOperationResults() {
        return operationResults;
    }

    public List<FormView> getShownForms() {
        return shownForms;
    }

    public boolean isEnabled(String key) {
        return enabled.getOrDefault(key, true);
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, true);
    }

    public boolean isClosed() {
        return closed;
    }
}
