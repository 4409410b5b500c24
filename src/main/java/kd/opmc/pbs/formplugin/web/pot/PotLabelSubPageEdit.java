/*
 * Backs a grid of label rows shown as a child page inside a parent form, keeping each row in step
 * with a stored pbs_potlabel record. On load, rows are filled from the labels queried for the
 * potId custom parameter. Each later field edit saves its row at once and writes the record id
 * back into the row's label field. After loading, edits and the delete, enable and disable
 * operations, the ids of enabled labels in the grid go as JSON into the parent's page cache under
 * current_pot_label, and on page release that list is passed to deleteEditLabelById. Deleting rows
 * takes two passes: the first cancels and asks for confirmation, and the callback deletes records
 * and re-invokes deleteentry behind a flag.
 */
package kd.opmc.pbs.formplugin.web.pot;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.pbs.business.application.service.pot.PotLabelApplicationService;

/**
 * @desc: 组织/项目团队标签信息子页面
 */
public class PotLabelSubPageEdit extends HRDataBaseEdit {
    /**
     * Service used to load, save, enable, disable and delete label records for this page.
     */
    private static final PotLabelApplicationService POT_LABEL_SERVICE = PotLabelApplicationService.getInstance();

    /**
     * Callback id of the delete confirmation box; confirmCallBack acts only on this id.
     */
    public static final String DELETE_LABEL_CONFIRM = "delete_label_confirm";
    /**
     * Custom parameter key on the show parameter; confirmCallBack sets it TRUE before re-invoking
     * deleteentry, and doDeleteLabel resets it to FALSE so the next delete asks again.
     */
    public static final String CONFIRM_DELETE = "confirm_delete";

    /**
     * Saves each changed row as a label record right away, so no separate save is needed for the
     * stored labels to follow the grid.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        // A change to the label field itself is skipped; such a change comes from the setValue
        // below, and handling it would save the row a second time.
        if (HRStringUtils.equals(args.getProperty().getName(), "label")) {
            return;
        }
        ChangeData[] changeSet = args.getChangeSet();
        HRBaseServiceHelper helper = new HRBaseServiceHelper("pbs_potlabel");
        long potId = getPotId();
        for (ChangeData changeData : changeSet) {
            int rowIndex = changeData.getRowIndex();
            DynamicObject rowData = this.getModel().getEntryRowEntity("entryentity", rowIndex);
            DynamicObject dynamicObject;
            // A row with no linked label yet gets a new record with status C, enabled, created by
            // the current user, tied to the parent's id and marked isedit 1, the flag
            // confirmCallBack checks before deleting a record.
            if (ObjectUtils.isEmpty(rowData.getDynamicObject("label"))) {
                dynamicObject = helper.generateEmptyDynamicObject();
                dynamicObject.set("status", "C");
                dynamicObject.set("enable", "1");
                dynamicObject.set("creator", RequestContext.get().getCurrUserId());
                dynamicObject.set("pot", potId);
                dynamicObject.set("isedit", "1");
            } else {
                // Otherwise the linked record is reloaded so the row's values are laid over its
                // stored state.
                dynamicObject = helper.queryOne(rowData.getLong("label.id"));
            }
            DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
            // The ignore set is the record's field names minus the row's field names, so only
            // fields both share are copied; e.g. record fields {name, pot, status} and row fields
            // {name, index} leave {pot, status} ignored and copy name.
            Set<String> ignoreKeys = properties.stream().map(IMetadata::getName).collect(Collectors.toSet());
            List<String> targetKeys = rowData.getDataEntityType().getProperties().stream().map(IMetadata::getName).collect(Collectors.toList());
            ignoreKeys.removeAll(targetKeys);
            // id and seq are ignored as well, so the record keeps its own primary key and takes no
            // row sequence number.
            ignoreKeys.add("id");
            ignoreKeys.add("seq");
            HRDynamicObjectUtils.copy(rowData, dynamicObject, ignoreKeys);
            OperateOption option = OperateOption.create();
            // Runs the standard save on this one record; when it saves nothing, no ids return and
            // the row's label stays as it was.
            OperationResult operationResult = OperationServiceHelper.executeOperate("save", "pbs_potlabel", new DynamicObject[]{dynamicObject}, option);
            List<Object> ids = operationResult.getSuccessPkIds();
            if (!ObjectUtils.isEmpty(ids)) {
                // Writing the saved id back links a new row to its record; the change this fires
                // for label returns early above.
                this.getModel().setValue("label", ids.get(0), rowIndex);
            }
        }
        // The cache is refreshed once after all changed rows are saved.
        this.loadCurrentLabelCache();
    }

    /**
     * Reads the id field of the parent form's model, or 0 when the page has no parent.
     */
    private long getPotId() {
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return 0L;
        }
        return (long) parentView.getModel().getValue("id");
    }

    @Override
    public void afterCreateNewData(EventObject event) {
        // In view status the grid is locked and its toolbar hidden before any rows load.
        if (OperationStatus.VIEW == this.getView().getFormShowParameter().getStatus()) {
            this.getView().setEnable(Boolean.FALSE, "entryentity");
            this.getView().setVisible(Boolean.FALSE, "advcontoolbarap");
        }
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return;
        }
        // Stores this page id in the parent's cache under labelSubPageId, the same way this page
        // later finds the member page through memberSubPageId.
        parentView.getPageCache().put("labelSubPageId", this.getView().getPageId());

        Object potIdParam = this.getView().getFormShowParameter().getCustomParam("potId");
        // potId comes from the custom parameter, not from the parent's id field read by getPotId;
        // a missing value gives 0, and 0 or no labels leaves the grid empty.
        long potId = potIdParam == null ? 0L : Long.parseLong(potIdParam.toString());
        if (0L == potId) {
            return;
        }
        DynamicObject[] labelDys = POT_LABEL_SERVICE.queryLabels(potId);
        if (ObjectUtils.isEmpty(labelDys)) {
            return;
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Rows are built between beginInit and endInit, and the grid is redrawn with updateView
        // afterwards.
        model.beginInit();
        TableValueSetter vs = new TableValueSetter();
        vs.addField("name");
        vs.addField("description");
        vs.addField("index");
        vs.addField("label");
        for (DynamicObject labelDy : labelDys) {
            // Values follow the addField order: name, description, index, then the record id that
            // fills the label field.
            vs.addRow(labelDy.get("name"), labelDy.get("description"), labelDy.get("index"), labelDy.getLong("id"));
        }
        model.batchCreateNewEntryRow("entryentity", vs);
        model.endInit();
        this.getView().updateView("entryentity");
        this.loadCurrentLabelCache();
    }

    /**
     * Collects the ids of rows whose linked label has enable "1", skips unlinked rows, and stores
     * them as a JSON list in the parent's cache; e.g. rows linked to 5 (enabled) and 6 (enable 0)
     * plus one unlinked row give [5].
     */
    private void loadCurrentLabelCache() {
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return;
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        List<Long> currentLabelIds = entryEntity.stream()
                .filter(dy -> dy.getDynamicObject("label") != null && HRStringUtils.equals(dy.getDynamicObject("label").getString("enable"), "1"))
                .map(dy -> dy.getDynamicObject("label").getLong("id"))
                .collect(Collectors.toList());
        parentView.getPageCache().put("current_pot_label", SerializationUtils.toJsonString(currentLabelIds));
    }

    /**
     * When the page closes, passes the cached id list, or an empty list when nothing was cached,
     * to deleteEditLabelById.
     */
    @Override
    public void pageRelease(EventObject e) {
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return;
        }
        String labelIdStr = parentView.getPageCache().get("current_pot_label");
        List<Long> labelIds;
        if (StringUtils.isEmpty(labelIdStr)) {
            labelIds = new ArrayList<>(10);
        } else {
            labelIds = (List<Long>) SerializationUtils.fromJsonString(labelIdStr, List.class);
        }
        POT_LABEL_SERVICE.deleteEditLabelById(labelIds);
    }

    /**
     * Dispatches on the operation key; save, enable, disable and new-row checks are handled here,
     * and delete goes through doDeleteLabel.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        if (StringUtils.equals("deleteentry", source.getOperateKey())) {
            this.doDeleteLabel(args);
        } else if (StringUtils.equals("save", source.getOperateKey())) {
            // The form's own save is cancelled; the grid rows are handed to saveLabels with the
            // parent's id instead.
            args.setCancel(true);
            Long potId = (Long) this.getView().getParentView().getModel().getValue("id");
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            POT_LABEL_SERVICE.saveLabels(entryEntity, potId);
        } else if (HRStringUtils.equals("disablelabel", source.getOperateKey())) {
            List<DynamicObject> selectDys = this.getSelectedEntry();
            if (this.emptyValidate(args, selectDys)) return;
            List<DynamicObject> usedLabels = this.getUsedLabels(selectDys);
            // Disabling runs only when no selected label is on a member in the member page; the
            // operation is cancelled when the service reports failure.
            if (ObjectUtils.isEmpty(usedLabels)) {
                boolean disableSuccess = POT_LABEL_SERVICE.disable(selectDys);
                args.setCancel(!disableSuccess);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("若要禁用标签，请先将标签从成员身上移除。", "PotLabelSubPageEdit_0", "opmc-pbs-formplugin"));
            }
        } else if (HRStringUtils.equals("enablelabel", source.getOperateKey())) {
            List<DynamicObject> selectDys = this.getSelectedEntry();
            if (this.emptyValidate(args, selectDys)) return;
            boolean enableSuccess = POT_LABEL_SERVICE.enable(selectDys);
            args.setCancel(!enableSuccess);
        } else if (HRStringUtils.equals("newentry", source.getOperateKey())) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            // A new row is refused once the grid already holds 100 rows.
            if (entryEntity.size() >= 100) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("标签数量应小于100。", "PotLabelSubPageEdit_1", "opmc-pbs-formplugin"));
            }
        }
    }

    /**
     * First pass of the delete. When CONFIRM_DELETE is TRUE the flag is cleared and the delete
     * proceeds; otherwise it is cancelled and a confirmation opens, warning when any selected
     * label is on a member.
     */
    private void doDeleteLabel(BeforeDoOperationEventArgs args) {
        Boolean confirmDelete = (Boolean) this.getView().getFormShowParameter().getCustomParam(CONFIRM_DELETE);
        if (null != confirmDelete && confirmDelete) {
            this.getView().getFormShowParameter().setCustomParam(CONFIRM_DELETE, Boolean.FALSE);
            return;
        }
        args.setCancel(true);
        List<DynamicObject> selectDys = this.getSelectedEntry();
        List<DynamicObject> usedLabels = this.getUsedLabels(selectDys);
        String msg;
        if (ObjectUtils.isEmpty(usedLabels)) {
            msg = ResManager.loadKDString("删除记录后将无法恢复，确认删除？", "PotLabelSubPageEdit_2", "opmc-pbs-formplugin");
        } else {
            msg = ResManager.loadKDString("已经打上标签的成员也将同步删除标签信息，确定要删除吗？", "PotLabelSubPageEdit_3", "opmc-pbs-formplugin");
        }
        this.getView().showConfirm(msg,
                MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener(DELETE_LABEL_CONFIRM, this));
    }



    /**
     * Returns true after cancelling the operation and showing a tip when nothing is selected;
     * callers return at once on true.
     */
    private boolean emptyValidate(BeforeDoOperationEventArgs args, List<DynamicObject> selectDys) {
        if (ObjectUtils.isEmpty(selectDys)) {
            args.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "PotLabelSubPageEdit_4", "opmc-pbs-formplugin"));
            return true;
        }
        return false;
    }

    /**
     * Maps the grid's selected row indexes to the model's entry objects in selection order; no
     * selection gives an empty list.
     */
    private List<DynamicObject> getSelectedEntry() {
        EntryGrid entryGrid = this.getControl("entryentity");
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        List<DynamicObject> selectDys = new ArrayList<>(64);
        if (selectRows != null && selectRows.length > 0) {
            for (int selectRow : selectRows) {
                selectDys.add(entryEntity.get(selectRow));
            }
        }
        return selectDys;
    }

    /**
     * Gives a newly added row an index one above the largest in the grid, capped at 99; e.g.
     * indexes 3 and 7 give 8, and a largest index of 99 still gives 99.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs args) {
        super.afterAddRow(args);
        if (HRStringUtils.equals(args.getEntryProp().getName(), "entryentity")) {
            RowDataEntity[] rowData = args.getRowDataEntities();
            // Only the first added row is numbered, and a row at position 0 keeps its default
            // index.
            int rowIndex = rowData[0].getRowIndex();
            if (rowIndex < 1) {
                return;
            }
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            DynamicObject maxIndexDy = entryEntity.stream().max(Comparator.comparingInt(dy -> dy.getInt("index"))).orElse(null);
            int indexValue = maxIndexDy == null ? 0 : maxIndexDy.getInt("index") + 1;
            indexValue = Math.min(indexValue, 99);
            this.getModel().setValue("index", indexValue, rowIndex);
        }
    }

    /**
     * Refreshes the cached label ids after delete, enable or disable, so they match the grid's new
     * rows and enable flags.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if ("deleteentry".equals(args.getOperateKey()) || HRStringUtils.equals("enablelabel", args.getOperateKey())
                || HRStringUtils.equals("disablelabel", args.getOperateKey())) {
            this.loadCurrentLabelCache();
        }
    }

    /**
     * Returns the selected rows whose label appears in the grouplabel field of any member row in
     * the member page, found through memberSubPageId in the parent's cache. With no parent or no
     * member view the list is empty, so every label counts as unused; e.g. selected labels 5 and
     * 6, with one member carrying 6, return only the row for 6.
     */
    private List<DynamicObject> getUsedLabels(List<DynamicObject> selectDys) {
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return new ArrayList<>(10);
        }
        String memberSubPageId = parentView.getPageCache().get("memberSubPageId");
        IFormView memberSubView = this.getView().getView(memberSubPageId);
        if (ObjectUtils.isEmpty(memberSubView)) {
            return new ArrayList<>(10);
        }
        Set<Long> selectIdSet = selectDys.stream()
                .filter(select -> !ObjectUtils.isEmpty(select.getDynamicObject("label")))
                .map(select -> select.getDynamicObject("label").getLong("id"))
                .collect(Collectors.toSet());
        Set<Long> usedLabelSet = new HashSet<>(16);
        DynamicObjectCollection memberData = memberSubView.getModel().getEntryEntity("entryentity");
        for (DynamicObject member : memberData) {
            DynamicObjectCollection labels = member.getDynamicObjectCollection("grouplabel");
            Set<Long> usedLabelId = labels.stream()
                    .map(label -> {
                        DynamicObject basedata = label.getDynamicObject("fbasedataid");
                        // Member label entries with no base data map to 0 before the match against
                        // selected ids.
                        return basedata == null ? 0L : basedata.getLong("id");
                    })
                    .filter(selectIdSet::contains)
                    .collect(Collectors.toSet());
            usedLabelSet.addAll(usedLabelId);
        }
        return selectDys.stream()
                .filter(select -> !ObjectUtils.isEmpty(select.getDynamicObject("label")))
                .filter(select -> usedLabelSet.contains(select.getDynamicObject("label").getLong("id")))
                .collect(Collectors.toList());
    }

    /**
     * On Yes, deletes the records of selected labels flagged isedit, then sets CONFIRM_DELETE and
     * re-invokes deleteentry so doDeleteLabel lets it remove the rows; labels without isedit lose
     * only their rows.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        if (HRStringUtils.equals(event.getCallBackId(), DELETE_LABEL_CONFIRM) && MessageBoxResult.Yes == event.getResult()) {
            List<DynamicObject> selectDys = this.getSelectedEntry();
            List<Long> deleteIds = selectDys.stream().filter(select -> !ObjectUtils.isEmpty(select.getDynamicObject("label")))
                    .filter(selectDy -> selectDy.getDynamicObject("label").getBoolean("isedit"))
                    .map(dy -> dy.getDynamicObject("label").getLong("id")).collect(Collectors.toList());
            POT_LABEL_SERVICE.deleteLabelById(deleteIds);
            this.getView().getFormShowParameter().setCustomParam(CONFIRM_DELETE, Boolean.TRUE);
            this.getView().invokeOperation("deleteentry");
        }
    }
}
