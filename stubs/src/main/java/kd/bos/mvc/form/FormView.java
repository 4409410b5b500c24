/* Stand-in for the host platform's form view: creates a form's model, controls and plug-ins from metadata and fires their events. */
package kd.bos.mvc.form;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.BillViewPluginProxy;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.ITreeModel;
import kd.bos.entity.tree.TreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.ext.hr.metadata.edit.HisModelBasedataEdit;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Html;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.ParentBasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.events.CellStyleRule;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class FormView implements ITreeListView, IClientViewProxy {
    private static final Map<String, FormView> PAGES = new LinkedHashMap<>();
    private static final String CLOSE_CONFIRM = "__closeview";

    private final FormConfig config;
    private final FormShowParameter parameter;
    private final FormView parent;
    private final AbstractFormDataModel model;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final PageCache pageCache = new PageCache();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enable = new HashMap<>();
    private final Map<String, Boolean> must = new HashMap<>();
    private final Map<String, String> texts = new HashMap<>();
    private final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();
    private final List<String> notifications = new ArrayList<>();
    private final List<Object[]> clientActions = new ArrayList<>();
    private final List<Object[]> confirms = new ArrayList<>();
    private String title;
    private OperationStatus status;
    private boolean closed;
    private Object returnData;
    private Picker picker;
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private Object focusPk;
    private DynamicObjectCollection listRows = new DynamicObjectCollection();
    private final List<Map<String, Object>> shownRows = new ArrayList<>();
    private final List<Set<String>> noMergeKeys = new ArrayList<>();
    private boolean columnsCreated;
    private List<FilterColumn> schemeFilterColumns = new ArrayList<>();
    private final Map<String, List<ComboItem>> compareTypes = new HashMap<>();
    private final TreeModel treeModel = new TreeModel();
    private final List<String> mergeColumns = new ArrayList<>();
    private final List<CellStyleRule> cellStyleRules = new ArrayList<>();
    private ReportQueryParam reportQueryParam;

    private FormView(FormConfig config, FormShowParameter parameter, FormView parent) {
        this.config = config;
        this.parameter = parameter;
        this.parent = parent;
        this.status = parameter.getStatus();
        boolean dataForm = !isList() && !isReport();
        this.model = new FormDataModel(EntityMetadataCache.getFormEntityType(config.getId(),
                dataForm ? config.getEntity() : null, config.getFields()));
        model.setListeners(this::firePropertyChanged, this::fireAfterAddRow);
        Object orgId = parameter.getCustomParam("orgid");
        model.setOrgId(orgId == null ? null : ((Number) orgId).longValue());
        for (String name : config.getPlugins()) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plug-in " + name, e);
            }
        }
    }

    /** Opens a form: creates its view from metadata and fires the open events in the host's order. */
    public static FormView show(FormShowParameter parameter, FormView parent) {
        if (parameter.getFormId() == null) {
            throw new IllegalArgumentException("form id missing");
        }
        FormView view = new FormView(FormConfig.get(parameter.getFormId()), parameter, parent);
        if (parameter.getAppId() == null) {
            parameter.setAppId(view.config.getString("app"));
        }
        if (parent != null) {
            parameter.setParentPageId(parent.getPageId());
        }
        PAGES.put(parameter.getPageId(), view);
        if (!view.open()) {
            PAGES.remove(parameter.getPageId());
            return null;
        }
        return view;
    }

    public static void reset() {
        PAGES.clear();
    }

    public static List<FormView> pages() {
        return new ArrayList<>(PAGES.values());
    }

    private boolean open() {
        EventObject e = new EventObject(this);
        fire(AbstractFormPlugin::initialize);
        fire(p -> p.registerListener(e));
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(parameter, parameter);
        fire(p -> p.preOpenForm(pre));
        if (pre.isCancel()) {
            if (parent != null && pre.getCancelMessage() != null) {
                parent.notifications.add(pre.getCancelMessage());
            }
            return false;
        }
        if (isTreeList()) {
            for (AbstractFormPlugin p : plugins) {
                if (p instanceof StandardTreeListPlugin) {
                    ((StandardTreeListPlugin) p).setTreeListView(this);
                }
            }
        }
        title = parameter.getCaption() != null ? parameter.getCaption() : config.getCaption();
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        // a pk shown without a status (ADDNEW by default) still opens the stored record
        if (pk != null && !isList() && !isReport()
                && (status != OperationStatus.ADDNEW || DataStore.load(config.getEntity(), pk) != null)) {
            model.load(pk);
            fire(p -> p.afterLoadData(e));
        } else {
            model.createNewData();
            if (!isList() && !isReport()) {
                fire(p -> p.afterCreateNewData(e));
            }
        }
        fire(p -> p.beforeBindData(e));
        fire(p -> p.afterBindData(e));
        if (isList()) {
            initFilterContainer();
            refreshList();
        } else if (isReport()) {
            runReport();
        }
        return true;
    }

    private void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            event.accept(p);
        }
    }

    private void fireList(Consumer<AbstractListPlugin> event) {
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        }
    }

    private void fireReport(Consumer<AbstractReportFormPlugin> event) {
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            if (p instanceof AbstractReportFormPlugin) {
                event.accept((AbstractReportFormPlugin) p);
            }
        }
    }

    private void firePropertyChanged(PropertyChangedArgs e) {
        fire(p -> p.propertyChanged(e));
    }

    private void fireAfterAddRow(AfterAddRowEventArgs e) {
        fire(p -> p.afterAddRow(e));
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public boolean isList() {
        return "list".equals(config.getKind()) || isTreeList();
    }

    public boolean isTreeList() {
        return "treelist".equals(config.getKind());
    }

    public boolean isReport() {
        return "report".equals(config.getKind());
    }

    // ---------------------------------------------------------------- IFormView

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return config.getEntity() != null ? config.getEntity() : config.getId();
    }

    @Override
    public String getFormId() {
        return config.getId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return pageId == null ? null : PAGES.get(pageId);
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            control = createControl(key);
            control.setKey(key);
            control.setView(this);
            controls.put(key, control);
        }
        return (T) control;
    }

    private Control createControl(String key) {
        String type = config.getControls().get(key);
        if (type == null && "billlistap".equals(key) && isList()) {
            type = "billlist";
        }
        if (type == null) {
            DynamicProperty p = (DynamicProperty) model.getProperty(key);
            type = p == null ? "" : p.getType();
        }
        switch (type) {
            case "basedata":
                return new BasedataEdit();
            case "mulbasedata":
                return new MulBasedataEdit();
            case "parentbasedata":
                return new ParentBasedataEdit();
            case "hismodelbasedata":
                return new HisModelBasedataEdit();
            case "combo":
                return new ComboEdit();
            case "date":
                return new DateEdit();
            case "decimal":
            case "integer":
            case "long":
                return new DecimalEdit();
            case "text":
            case "localetext":
            case "checkbox":
                return new FieldEdit();
            case "entry":
            case "entrygrid":
                return new EntryGrid();
            case "cardentry":
                return new CardEntry();
            case "label":
                return new Label();
            case "image":
                return new Image();
            case "html":
                return new Html();
            case "treeview":
                return new TreeView();
            case "vector":
                return new Vector();
            case "tab":
                return new Tab();
            case "customcontrol":
                return new CustomControl();
            case "billlist":
                return new BillList();
            case "reportlist":
                return new ReportList();
            default:
                return new Control();
        }
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public Object getService(Class<?> serviceType) {
        if (serviceType == IDataModel.class) {
            return model;
        }
        if (serviceType == IClientViewProxy.class) {
            return this;
        }
        return new BillViewPluginProxy(plugins);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        // a page shown in a container opens only where this form has that container
        if (parameter.getOpenStyle().getShowType() == kd.bos.form.ShowType.InContainer
                && !config.getControls().containsKey(parameter.getOpenStyle().getTargetKey())) {
            return;
        }
        show(parameter, this);
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(e));
        if (e.isCancel()) {
            return;
        }
        boolean embedded = parameter.getOpenStyle().getShowType() == kd.bos.form.ShowType.InContainer;
        if (e.isCheckDataChange() && !embedded && !isList() && !isReport() && !"dynamic".equals(config.getKind())
                && status != OperationStatus.VIEW && model.getDataChanged()) {
            showConfirm(ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？", "FormView_0", "bos-form-mvc"),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener(CLOSE_CONFIRM));
            return;
        }
        doClose();
    }

    private void doClose() {
        EventObject e = new EventObject(this);
        fire(p -> p.pageRelease(e));
        closed = true;
        PAGES.remove(getPageId());
        if (parent != null && parameter.getCloseCallBack() != null) {
            parent.deliverClosedCallBack(parameter.getCloseCallBack(), returnData);
        }
    }

    /** Gives closedCallBack to the plug-in a CloseCallBack names, on this view. */
    public void deliverClosedCallBack(CloseCallBack callBack, Object data) {
        ClosedCallBackEvent event = new ClosedCallBackEvent(this, callBack.getActionId(), data);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            if (callBack.getPlugin() == p
                    || callBack.getPlugin() == null && p.getClass().getName().equals(callBack.getClassName())) {
                p.closedCallBack(event);
            }
        }
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    public Object getReturnData() {
        return returnData;
    }

    /**
     * Empty in this stub, so no other view's pending changes reach a client, where the platform's
     * view sends them.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options) {
        showConfirm(message, null, options, ConfirmTypes.Default, null);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, ConfirmTypes.Default, listener);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, types, listener);
    }

    /**
     * Unlike the platform, no dialog opens: the message, options and listener are only queued for
     * getPendingConfirm and answerConfirm, and detail and types are ignored.
     */
    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener) {
        confirms.add(new Object[]{message, options, listener});
    }

    /** The text of the confirm waiting for an answer, or null. */
    public String getPendingConfirm() {
        return confirms.isEmpty() ? null : (String) confirms.get(confirms.size() - 1)[0];
    }

    /** The user answers the pending confirm: its listener's plug-in (or every plug-in) gets confirmCallBack. */
    public void answerConfirm(MessageBoxResult result) {
        if (confirms.isEmpty()) {
            throw new IllegalStateException("no confirm is pending");
        }
        Object[] confirm = confirms.remove(confirms.size() - 1);
        ConfirmCallBackListener listener = (ConfirmCallBackListener) confirm[2];
        if (listener == null) {
            return;
        }
        if (CLOSE_CONFIRM.equals(listener.getCallBackId())) {
            if (result == MessageBoxResult.Yes) {
                doClose();
            }
            return;
        }
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, listener.getCallBackId(), result);
        if (listener.getPlugin() != null) {
            ((AbstractFormPlugin) listener.getPlugin()).confirmCallBack(e);
        } else {
            fire(p -> p.confirmCallBack(e));
        }
    }

    /**
     * Every notification overload here only appends its text to the list that getNotifications
     * returns; nothing is shown on a client, and any duration argument is ignored.
     */
    @Override
    public void showErrorNotification(String message) {
        notifications.add(message);
    }

    @Override
    public void showTipNotification(String message) {
        notifications.add(message);
    }

    @Override
    public void showTipNotification(String message, int duration) {
        notifications.add(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        notifications.add(message);
    }

    @Override
    public void showSuccessNotification(String message, int duration) {
        notifications.add(message);
    }

    public List<String> getNotifications() {
        return notifications;
    }

    /**
     * Visibility, like enable state, must-input flags and texts below, is only kept in a map that
     * the matching is or get method reads back; the platform's view sends such changes to the
     * client.
     */
    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    public boolean isVisible(String key) {
        return !Boolean.FALSE.equals(visible.get(key));
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            this.enable.put(key, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            this.enable.put(key + "#" + row, enable);
        }
    }

    public boolean isEnabled(String key) {
        return !Boolean.FALSE.equals(enable.get(key));
    }

    public boolean isEnabled(String key, int row) {
        Boolean rowEnable = enable.get(key + "#" + row);
        return rowEnable != null ? rowEnable : isEnabled(key);
    }

    public void setMustInput(String key, boolean mustInput) {
        must.put(key, mustInput);
    }

    public boolean isMustInput(String key) {
        Boolean m = must.get(key);
        if (m != null) {
            return m;
        }
        DynamicProperty p = (DynamicProperty) model.getProperty(key);
        return p != null && p.isMustInput();
    }

    public void setText(String key, String text) {
        texts.put(key, text);
    }

    public String getText(String key) {
        return texts.get(key);
    }

    /**
     * All three updateView overloads are empty in this stub, where the platform's view sends
     * current values to the client.
     */
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlMetadata.put(key, metadata);
        Object text = metadata.get("text");
        if (text != null) {
            texts.put(key, text instanceof ILocaleString ? ((ILocaleString) text).getLocaleValue() : text.toString());
        }
    }

    public Map<String, Object> getControlMetadata(String key) {
        return controlMetadata.get(key);
    }

    @Override
    public OperationStatus getStatus() {
        return status;
    }

    @Override
    public void setStatus(OperationStatus status) {
        this.status = status;
        parameter.setStatus(status);
    }

    @Override
    public void setFormTitle(ILocaleString title) {
        this.title = title == null ? null : title.getLocaleValue();
    }

    public String getTitle() {
        return title;
    }

    @Override
    public void addAction(String actionName, Object param) {
        clientActions.add(new Object[]{actionName, param});
    }

    public List<Object[]> getClientActions() {
        return clientActions;
    }

    // ---------------------------------------------------------------- operations

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /** beforeDoOperation (cancellable), the operation's type, then afterDoOperation with its result. */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        String spec = config.getOperations().getOrDefault(operateKey, "donothing");
        String type = spec.contains(":") ? spec.substring(0, spec.indexOf(':')) : spec;
        String arg = spec.contains(":") ? spec.substring(spec.indexOf(':') + 1) : null;
        FormOperate operate = new FormOperate(operateKey, type, this, option == null ? OperateOption.create() : option);
        ListSelectedRowCollection selection = new ListSelectedRowCollection();
        if (isList()) {
            selection.addAll(selectedRows);
        }
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, selection);
        fire(p -> p.beforeDoOperation(before));
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            return result;
        }
        runOperation(type, arg, operate.getOption(), result);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, result);
        fire(p -> p.afterDoOperation(after));
        return result;
    }

    private void runOperation(String type, String arg, OperateOption option, OperationResult result) {
        switch (type) {
            case "save":
                save(result, null, null);
                break;
            case "submit":
                save(result, "status", "B");
                break;
            case "audit":
                save(result, "status", "C");
                break;
            case "enable":
            case "disable":
                String flag = "enable".equals(type) ? "1" : "0";
                if (isList() || saveStored(config.getEntity(), model.getPKValue(), "enable", flag, result) == null) {
                    save(result, "enable", flag);
                } else {
                    model.getDataEntity().set("enable", flag);
                }
                break;
            case "delete":
                if (isList()) {
                    selectedRows.forEach(r -> DataStore.delete(config.getListEntity(), r.getPrimaryKeyValue()));
                    selectedRows.clear();
                    refreshList();
                } else if (model.getPKValue() != null) {
                    DataStore.delete(config.getEntity(), model.getPKValue());
                }
                break;
            case "statusconvert":
                convertStatus(arg, option, result);
                break;
            case "refresh":
                reload();
                break;
            case "close":
                close();
                break;
            case "validate":
                checkRequired(model.getDataEntity().getDynamicObjectType(), model.getDataEntity(), null, result);
                break;
            case "modify":
                if (isList() && !selectedRows.isEmpty()) {
                    openBill(selectedRows.get(0).getPrimaryKeyValue(), OperationStatus.EDIT);
                } else {
                    setStatus(OperationStatus.EDIT);
                }
                break;
            case "new":
                openBill(null, OperationStatus.ADDNEW);
                break;
            case "newentry":
                model.createNewEntryRow(arg);
                break;
            case "deleteentry":
                EntryGrid grid = getControl(arg);
                model.deleteEntryRows(arg, grid.getSelectRows());
                grid.selectRows(new int[0]);
                break;
            default:
                break;
        }
    }

    /** A status change of the list's selected rows, arg "field=from>to": rows in "from" get "to" and keep the option's variables that name their fields. */
    private void convertStatus(String arg, OperateOption option, OperationResult result) {
        String field = arg.substring(0, arg.indexOf('='));
        String[] fromTo = arg.substring(arg.indexOf('=') + 1).split(">");
        for (ListSelectedRow row : selectedRows) {
            DynamicObject obj = DataStore.load(config.getListEntity(), row.getPrimaryKeyValue());
            if (obj != null && fromTo[0].equals(obj.getString(field))) {
                obj.set(field, fromTo[1]);
                option.getVariables().forEach((k, v) -> {
                    if (obj.containsProperty(k)) {
                        obj.set(k, v);
                    }
                });
                DataStore.save(obj);
                result.getSuccessPkIds().add(obj.getPkValue());
            }
        }
    }

    /** Saves the form's data (or, on a list, each selected row) after setting field to value; required fields are checked. */
    private void save(OperationResult result, String field, Object value) {
        if (isList()) {
            for (ListSelectedRow row : selectedRows) {
                saveStored(config.getListEntity(), row.getPrimaryKeyValue(), field, value, result);
            }
            refreshList();
            return;
        }
        DynamicObject data = model.getDataEntity();
        checkRequired(data.getDynamicObjectType(), data, null, result);
        if (!result.isSuccess()) {
            StringBuilder msg = new StringBuilder();
            for (OperateErrorInfo info : result.getAllErrorOrValidateInfo()) {
                msg.append(msg.length() > 0 ? "\n" : "").append(info.getMessage());
            }
            notifications.add(msg.toString());
            return;
        }
        if (field != null && data.containsProperty(field)) {
            data.set(field, value);
        }
        if (data.containsProperty("createtime") && data.get("createtime") == null) {
            data.set("createtime", new Date());
        }
        // tree base data: the number defaults to the id, the long number is the parent's, "!", then the number
        if ("parentbasedata".equals(config.getControls().get("parent"))) {
            if (DynamicObject.toLong(data.getPkValue()) == 0L) {
                data.set("id", ID.genLongId());
            }
            if (isEmpty(data.get("number"))) {
                data.set("number", String.valueOf(data.getPkValue()));
            }
            DynamicObject parent = data.getDynamicObject("parent");
            data.set("longnumber", (parent == null ? "" : parent.getString("longnumber") + "!") + data.getString("number"));
        }
        DataStore.save(data);
        result.getSuccessPkIds().add(data.getPkValue());
        model.setDataChanged(false);
        if (status == OperationStatus.ADDNEW) {
            status = OperationStatus.EDIT;
        }
    }

    /** Sets field (when given) on the stored record and saves it; null when there is no such record. */
    private static DynamicObject saveStored(String entity, Object pk, String field, Object value, OperationResult result) {
        DynamicObject obj = DataStore.load(entity, pk);
        if (obj != null) {
            if (field != null && obj.containsProperty(field)) {
                obj.set(field, value);
            }
            DataStore.save(obj);
            result.getSuccessPkIds().add(obj.getPkValue());
        }
        return obj;
    }

    private void checkRequired(DynamicObjectType type, DynamicObject obj, Integer row, OperationResult result) {
        for (Object o : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) o;
            if ("entry".equals(p.getType())) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.getName());
                for (int i = 0; i < rows.size(); i++) {
                    checkRequired(p.getItemType(), rows.get(i), i, result);
                }
            } else if (isMustInput(p.getName()) && isEmpty(obj.get(p.getName()))) {
                result.addError(ResManager.loadKDString("请填写“{0}”。", "FormView_1", "bos-form-mvc", p.getCaption()), row);
            }
        }
    }

    private static boolean isEmpty(Object v) {
        if (v instanceof ILocaleString) {
            v = ((ILocaleString) v).getLocaleValue();
        }
        return v == null || v.toString().trim().isEmpty() || v instanceof DynamicObjectCollection && ((DynamicObjectCollection) v).isEmpty();
    }

    private void reload() {
        if (isList()) {
            refreshList();
        } else if (isReport()) {
            runReport();
        } else if (model.getPKValue() != null && DataStore.load(config.getEntity(), model.getPKValue()) != null) {
            EventObject e = new EventObject(this);
            model.load(model.getPKValue());
            fire(p -> p.afterLoadData(e));
            fire(p -> p.beforeBindData(e));
            fire(p -> p.afterBindData(e));
        }
    }

    private void openBill(Object pk, OperationStatus status) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(config.getBillForm());
        p.setPkId(pk);
        p.setStatus(status);
        showForm(p);
    }

    /** A toolbar item click: beforeItemClick (cancellable), itemClick, then the item's operation. */
    public void clickItem(String itemKey) {
        String opKey = config.getItems().getOrDefault(itemKey, config.getOperations().containsKey(itemKey) ? itemKey : null);
        Control toolbar = getControl(config.getControls().containsValue("toolbar") ? keyOf("toolbar") : "toolbarap");
        BeforeItemClickEvent before = new BeforeItemClickEvent(toolbar, itemKey, opKey);
        Set<ItemClickListener> listeners = new LinkedHashSet<>(plugins);
        listeners.addAll(toolbar.getItemClickListeners());
        for (ItemClickListener l : listeners) {
            l.beforeItemClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        ItemClickEvent click = new ItemClickEvent(toolbar, itemKey, opKey);
        for (ItemClickListener l : listeners) {
            l.itemClick(click);
        }
        if (opKey != null) {
            invokeOperation(opKey);
        }
    }

    private String keyOf(String controlType) {
        for (Map.Entry<String, String> e : config.getControls().entrySet()) {
            if (e.getValue().equals(controlType)) {
                return e.getKey();
            }
        }
        return null;
    }

    /** A button (or vector) click: beforeClick (cancellable), click, then the operation bound to it. */
    public void click(String key) {
        Control control = getControl(key);
        Set<ClickListener> listeners = new LinkedHashSet<>(control.getClickListeners());
        listeners.addAll(plugins);
        BeforeClickEvent before = new BeforeClickEvent(control);
        for (ClickListener l : listeners) {
            l.beforeClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        EventObject e = new EventObject(control);
        for (ClickListener l : listeners) {
            l.click(e);
        }
        String opKey = config.getItems().getOrDefault(key, config.getOperations().containsKey(key) ? key : null);
        if (opKey != null) {
            invokeOperation(opKey);
        }
    }

    /** A custom control sends an event to the plug-ins. */
    public void customEvent(String key, String eventName, String eventArgs) {
        CustomEventArgs e = new CustomEventArgs(getControl(key), key, eventName, eventArgs);
        fire(p -> p.customEvent(e));
    }

    public void openPicker(BasedataEdit edit, String entity, List<QFilter> filters, int row) {
        picker = new Picker(this, edit.getKey(), DataStore.query(entity, filters.toArray(new QFilter[0]), "id"), row,
                edit.isMultiSelect());
    }

    public Picker getPicker() {
        return picker;
    }

    void closePicker(Picker p) {
        if (picker == p) {
            picker = null;
        }
    }

    // ---------------------------------------------------------------- lists

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection copy = new ListSelectedRowCollection();
        copy.addAll(selectedRows);
        return copy;
    }

    @Override
    public Object getFocusRowPkId() {
        return focusPk;
    }

    @Override
    public String getBillFormId() {
        return config.getBillForm();
    }

    @Override
    public void refresh() {
        refreshList();
    }

    public void selectListRows(Object... pks) {
        selectedRows.clear();
        for (Object pk : pks) {
            ListSelectedRow selected = new ListSelectedRow(pk);
            for (DynamicObject row : listRows) {
                if (QFilter.compare(row.getPkValue(), pk) == 0) {
                    selected.setName(row.containsProperty("name") ? row.getString("name") : null);
                    selected.setNumber(row.containsProperty("number") ? row.getString("number") : null);
                    selected.setRowKey(listRows.indexOf(row));
                }
            }
            selectedRows.add(selected);
            focusPk = pk;
        }
    }

    public List<Map<String, Object>> getShownRows() {
        return shownRows;
    }

    public List<FilterColumn> getSchemeFilterColumns() {
        return schemeFilterColumns;
    }

    public List<ComboItem> getCompareTypes(String key) {
        return compareTypes.get(key);
    }

    private void initFilterContainer() {
        List<FilterColumn> scheme = new ArrayList<>();
        List<FilterColumn> common = new ArrayList<>();
        for (String f : config.getFilters()) {
            scheme.add(new SchemeFilterColumn(f));
            common.add(new CommonFilterColumn(f));
        }
        FilterContainerInitArgs args = new FilterContainerInitArgs(this, scheme, common);
        fireList(p -> p.filterContainerInit(args));
        schemeFilterColumns = scheme;
        schemeFilterColumns.addAll(common);
    }

    /** Loads the list: setFilter, columns (first time), the data provider, beforePackageData and packageData per cell. */
    public void refreshList() {
        String entity = config.getListEntity();
        List<QFilter> base = new ArrayList<>();
        if (parameter instanceof ListShowParameter) {
            base.addAll(((ListShowParameter) parameter).getListFilterParameter().getQFilters());
        }
        Object node = treeModel.getCurrentNodeId();
        if (isTreeList() && node != null && !treeModel.getRoot().getId().equals(node.toString())) {
            String treeField = config.getString("treeField") == null ? "parent" : config.getString("treeField");
            base.add(new QFilter(treeField, "=", Long.valueOf(node.toString())));
        }
        SetFilterEvent filterEvent = new SetFilterEvent(this, base);
        fireList(p -> p.setFilter(filterEvent));
        BillList billList = getControl("billlistap");
        if (!columnsCreated) {
            columnsCreated = true;
            List<Map<String, Object>> maps = new ArrayList<>();
            List<IListColumn> columns = new ArrayList<>();
            for (String key : config.getColumns()) {
                Map<String, Object> map = new HashMap<>();
                map.put("listFieldKey", key);
                map.put("fixed", Boolean.FALSE);
                maps.add(map);
                columns.add(new ListColumn(map));
            }
            billList.setListFieldsControlColumns(maps);
            BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(this, columns);
            fireList(p -> p.beforeCreateListColumns(args));
            DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
            for (String key : config.getColumns()) {
                DynamicProperty p = type.getProperty(key);
                if (p != null && "combo".equals(p.getType())) {
                    List<ComboItem> items = new ArrayList<>();
                    p.getItems().forEach((v, t) -> items.add(new ComboItem(new kd.bos.dataentity.entity.LocaleString(t), v)));
                    ListColumnCompareTypesSetEvent e = new ListColumnCompareTypesSetEvent(this, key, items);
                    fireList(l -> l.listColumnCompareTypesSet(e));
                    compareTypes.put(key, items);
                }
            }
        }
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(this);
        fireList(p -> p.beforeCreateListDataProvider(providerArgs));
        ListDataProvider provider = providerArgs.getListDataProvider() != null ? providerArgs.getListDataProvider()
                : new ListDataProvider();
        List<QFilter> filters = new ArrayList<>(filterEvent.getQFilters());
        filters.addAll(filterEvent.getCustomQFilters());
        provider.setContext(entity, filters, filterEvent.getOrderBy());
        // One call loads at most the first 10000 rows, with no paging as a platform list has.
        listRows = provider.getData(0, 10000);
        BeforePackageDataEvent before = new BeforePackageDataEvent(this, listRows);
        fireList(p -> p.beforePackageData(before));
        List<String> keys = new ArrayList<>();
        billList.getListFieldsControlColumns().forEach(m -> keys.add((String) m.get("listFieldKey")));
        packageRows(listRows, keys, e -> fireList(p -> p.packageData(e)));
    }

    private void packageRows(DynamicObjectCollection rows, List<String> keys, Consumer<PackageDataEvent> event) {
        shownRows.clear();
        noMergeKeys.clear();
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            Map<String, Object> shown = new LinkedHashMap<>();
            Set<String> noMerge = new java.util.HashSet<>();
            shown.put("id", row.getPkValue());
            for (String key : keys) {
                PackageDataEvent e = new PackageDataEvent(isReport() ? reportColumn(key) : new AbstractColumnDesc(key), row, i, format(row, key));
                event.accept(e);
                shown.put(key, e.getFormatValue());
                noMerge.addAll(e.getNoMergeKey());
            }
            shownRows.add(shown);
            noMergeKeys.add(noMerge);
        }
    }

    private static Object format(DynamicObject row, String key) {
        Object v = row.get(key);
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).containsProperty("name") ? ((DynamicObject) v).getString("name") : ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) v);
        }
        DynamicProperty p = row.getDynamicObjectType().getProperty(key);
        if (p != null && "combo".equals(p.getType()) && v != null && p.getItems().containsKey(v.toString())) {
            return p.getItems().get(v.toString());
        }
        return v;
    }

    /** A click on a list hyperlink: billListHyperLinkClick, then (unless cancelled) the row's form opens. */
    public void clickListLink(String fieldName, Object pk) {
        int index = -1;
        for (int i = 0; i < listRows.size(); i++) {
            if (QFilter.compare(listRows.get(i).getPkValue(), pk) == 0) {
                index = i;
            }
        }
        boolean selected = selectedRows.stream().anyMatch(r -> QFilter.compare(r.getPrimaryKeyValue(), pk) == 0);
        if (!selected) {
            selectListRows(pk);
        }
        focusPk = pk;
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(getControl("billlistap"), fieldName, index));
        fireList(p -> p.billListHyperLinkClick(args));
        if (!args.isCancel()) {
            openBill(pk, OperationStatus.VIEW);
        }
    }

    // ---------------------------------------------------------------- tree lists

    @Override
    public ITreeModel getTreeModel() {
        return treeModel;
    }

    @Override
    public TreeView getTreeView() {
        return getControl("treeview");
    }

    /** A click on a tree node: the node becomes current, the node-click listeners run, the list reloads. */
    public void clickTreeNode(String nodeId) {
        TreeNode node = treeModel.getRoot().getTreeNode(nodeId);
        treeModel.setCurrentNodeId(nodeId);
        TreeNodeEvent e = new TreeNodeEvent(getTreeView(), node == null ? null : node.getParentid(), nodeId);
        Set<TreeNodeClickListener> listeners = new LinkedHashSet<>(getTreeView().getTreeNodeClickListeners());
        for (TreeNodeClickListener l : listeners) {
            l.treeNodeClick(e);
        }
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof StandardTreeListPlugin && !listeners.contains(p)) {
                ((StandardTreeListPlugin) p).treeNodeClick(e);
            }
        }
        refreshList();
    }

    // ---------------------------------------------------------------- reports

    /** Runs the report: beforeQuery, the list-data plug-in's query, processRowData, merge columns, style rules, packageData. */
    public void runReport() {
        ReportQueryParam queryParam = new ReportQueryParam();
        queryParam.getCustomParam().putAll(parameter.getCustomParams());
        fireReport(p -> p.beforeQuery(queryParam));
        reportQueryParam = queryParam;
        DynamicObjectType rowType = EntityMetadataCache.getDataEntityType(config.getEntity());
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        try {
            AbstractReportListDataPlugin dataPlugin = (AbstractReportListDataPlugin) Class
                    .forName(config.getReportDataPlugin()).getDeclaredConstructor().newInstance();
            DataSet dataSet = dataPlugin.query(queryParam, null);
            if (dataSet != null) {
                List<String> names = java.util.Arrays.asList(dataSet.getRowMeta().getFieldNames());
                for (Row r : dataSet) {
                    DynamicObject obj = new DynamicObject(rowType);
                    for (Object o : rowType.getProperties()) {
                        String name = ((DynamicProperty) o).getName();
                        if (names.contains(name)) {
                            obj.set(name, r.get(name));
                        }
                    }
                    rows.add(obj);
                }
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
        fireReport(p -> p.processRowData("reportlistap", rows, queryParam));
        mergeColumns.clear();
        fireReport(p -> p.setMergeColums(mergeColumns));
        cellStyleRules.clear();
        fireReport(p -> p.setCellStyleRules(cellStyleRules));
        ReportList reportList = getControl("reportlistap");
        reportList.getReportModel().setRows(rows);
        packageRows(rows, config.getColumns(), e -> fireReport(p -> p.packageData(e)));
    }

    private static kd.bos.entity.report.ReportColumn reportColumn(String key) {
        kd.bos.entity.report.ReportColumn column = new kd.bos.entity.report.ReportColumn();
        column.setFieldKey(key);
        return column;
    }

    /** A report cell shown merged into the one above: a merge column, the same shown value, not excluded by packageData. */
    public boolean isMerged(int row, String key) {
        return row > 0 && mergeColumns.contains(key) && !noMergeKeys.get(row).contains(key)
                && java.util.Objects.equals(shownRows.get(row).get(key), shownRows.get(row - 1).get(key));
    }

    public List<CellStyleRule> getCellStyleRules() {
        return cellStyleRules;
    }
}
