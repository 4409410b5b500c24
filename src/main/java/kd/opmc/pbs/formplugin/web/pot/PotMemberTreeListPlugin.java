/*
 * Drives a tree-plus-list page: the tree shows enabled teams ("pot" records) fetched one level at
 * a time from PotMemberApplicationService, and the list shows the members of the selected team.
 * afterBindData builds the whole enabled subtree under the virtual root. Expanding a node or
 * pressing refresh rebuilds one node's children. Clicking a node or toggling "iscontainlower"
 * reloads the list, and setFilter rewrites the list query from the current tree node. The modify
 * operation is intercepted: one enabled member goes through to the standard edit, while several
 * members must share one team and all be enabled before a modal batch form opens.
 */
package kd.opmc.pbs.formplugin.web.pot;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ITreeListView;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.application.service.pot.PotMemberApplicationService;

public class PotMemberTreeListPlugin extends StandardTreeListPlugin implements TreeNodeClickListener,
    TreeNodeQueryListener {

    private static final PotMemberApplicationService POT_MEMBER_SERVICE = PotMemberApplicationService.getInstance();

    @Override
    public void setTreeListView(ITreeListView treeListView) {
        super.setTreeListView(treeListView);
        // The "iscontainlower" checkbox is shown as soon as the tree list view is attached, so
        // setFilter and propertyChanged can read it.
        this.getView().setVisible(Boolean.TRUE, new String[] {"iscontainlower"});
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        TreeView treeView = this.getView().getControl("treeview");
        // These listeners route node expansion to queryTreeNodeChildren and node clicks to
        // treeNodeClick.
        treeView.addTreeNodeQueryListener(this);
        treeView.addTreeNodeClickListener(this);
        this.addClickListeners(new String[] {"tbladdmember"});
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        // 获取虚拟根节点
        TreeNode rootNode = this.getTreeModel().getRoot();
        // buildTreeNode recurses, so this one call loads every enabled team level under the root,
        // one query per team. The root is then written back so the model holds the new children.
        rootNode.setChildren(this.buildTreeNode(rootNode.getId()));
        this.getTreeModel().setRoot(rootNode);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs eventArgs) {
        super.beforeDoOperation(eventArgs);
        // Only "tbladdmember" and "modify" get extra handling here; any other key, or a missing
        // operate key, leaves the operation untouched.
        FormOperate formOperate = (FormOperate)eventArgs.getSource();
        if (ObjectUtils.isEmpty(formOperate)) {
            return;
        }
        String operateKey = formOperate.getOperateKey();
        if (HRStringUtils.isEmpty(operateKey)) {
            return;
        }
        switch (operateKey) {
            case "tbladdmember":
                this.clickAddMember();
                break;
            case "modify":
                this.clickModify(eventArgs);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        FormOperate formOperate = (FormOperate)eventArgs.getSource();
        if (ObjectUtils.isEmpty(formOperate)) {
            return;
        }
        String operateKey = formOperate.getOperateKey();
        if (HRStringUtils.isEmpty(operateKey)) {
            return;
        }
        switch (operateKey) {
            case "forbidden":
                // After a forbidden operation the member list is reloaded so the changed rows show
                // their new state.
                BillList billList = this.getControl("billlistap");
                billList.refresh();
                break;
            default:
                break;
        }
    }

    /**
     * 打开团队成员信息变更
     *
     * @param eventArgs 操作前事件参数
     */
    private void clickModify(BeforeDoOperationEventArgs eventArgs) {
        ListSelectedRowCollection selectedRows = eventArgs.getListSelectedData();
        // With exactly one row, the standard modify goes ahead unless showEnableTip cancels it for
        // a disabled member.
        if (selectedRows.size() == 1) {
            Long pkId = Long.valueOf(selectedRows.get(0).getPrimaryKeyValue().toString());
            DynamicObject member = POT_MEMBER_SERVICE.queryOne(pkId);
            this.showEnableTip(eventArgs, member);
            return;
        }
        // 检验同组多变更
        eventArgs.setCancel(true);
        List<Long> memberIds =
            selectedRows.stream().map(row -> Long.valueOf(row.getPrimaryKeyValue().toString()))
                .collect(Collectors.toList());
        DynamicObject[] memberList = POT_MEMBER_SERVICE.loadDynamicObjectArray(memberIds);
        Long potId = null;
        if (memberList != null && memberList.length > 0) {
            for (DynamicObject member : memberList) {
                DynamicObject pot = member.getDynamicObject("pot");
                // The first member fixes the team id. Each later member must belong to that same
                // team, otherwise a tip is shown and no form opens.
                if (ObjectUtils.isEmpty(potId)) {
                    potId = pot.getLong("id");
                } else if (potId != pot.getLong("id")) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("只能对同一个团队下的成员执行批量成员信息变更，请检查选中的成员信息",
                            "PotMemberTreeListPlugin_0", "opmc-pbs-formplugin"));
                    return;
                }
                // A single disabled member stops the whole batch, since showEnableTip has already
                // shown its own tip.
                if (this.showEnableTip(eventArgs, member)) {
                    return;
                }
            }
        }
        this.openBatchUpdateMember(memberIds, potId);
    }

    private Boolean showEnableTip(BeforeDoOperationEventArgs eventArgs, DynamicObject member) {
        // Any "enable" value other than the string "1" counts as not enabled here. The operation
        // is cancelled and TRUE tells the batch loop to stop.
        if (!member.get("enable").equals("1")) {
            eventArgs.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("不能变更已失效的成员信息",
                "PotMemberTreeListPlugin_1", "opmc-pbs-formplugin"));
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Opens "pbs_memberupdate_modify" modally in edit mode, using the shared team id as its
     * primary key. The selected member ids and a batch-view flag go along as custom parameters.
     */
    private void openBatchUpdateMember(List<Long> idList, Long potId) {
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("pbs_memberupdate_modify");
        showParameter.setPkId(potId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("potMemberList", idList);
        showParameter.setCustomParam("isMemberBatchView", Boolean.TRUE);
        showParameter.setStatus(OperationStatus.EDIT);
        this.getView().showForm(showParameter);
    }

    private void clickAddMember() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("pbs_addmembers");
        // Adding members happens on a separate page opened in a new main tab, not as a modal
        // dialog.
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // The refresh button rebuilds the children of the virtual root, which reloads the whole
        // team tree.
        if (HRStringUtils.equals("tblrefresh", evt.getItemKey())) {
            this.refreshTreeView(this.getTreeModel().getRoot().getId());
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent treeNodeEvent) {
        super.treeNodeClick(treeNodeEvent);
        // Reloading the list makes its query run again through setFilter against the newly
        // selected node.
        BillList billList = this.getControl("billlistap");
        billList.refresh();
    }

    @Override
    public void setFilter(SetFilterEvent filterEvent) {
        super.setFilter(filterEvent);
        List<QFilter> qFilters = filterEvent.getQFilters();
        // 因为UI树型列表会添加父节点过滤条件，所以先把默认的过滤掉，然后再添加自定义过滤条件
        if (CollectionUtils.isEmpty(qFilters)) {
            return;
        }
        // Only the first "parent" filter is removed. The break also ends the loop before iteration
        // continues over the modified list, which would otherwise throw.
        for (QFilter qFilter : qFilters) {
            if (qFilter.getProperty().equals("parent")) {
                qFilters.remove(qFilter);
                break;
            }
        }
        // 判断是否查询的行政组过滤
        boolean isIdFilter = qFilters.stream().anyMatch(filter -> HRStringUtils.equals(filter.getProperty(), "id"));
        if (!isIdFilter) {
            qFilters.add(new QFilter("isedit", "=", "0"));
        }
        // When the virtual root is selected, no team filter is added, so the list is not limited
        // to any team.
        String currentNodeId = this.getTreeModel().getCurrentNodeId().toString();
        // 当前选择是虚拟根节点
        if (this.getTreeModel().getRoot().getId().equals(currentNodeId)) {
            return;
        }
        // Example: selecting team 100 whose direct children are 101 and 102, with "iscontainlower"
        // ticked, gives pot in (100, 101, 102). Unticked, it gives pot in (100).
        // queryPotByParentId is used one level at a time elsewhere, so deeper levels are not
        // added.
        List<Long> potIds = new ArrayList<>(10);
        potIds.add(Long.valueOf(currentNodeId));
        Boolean isContainLower = (Boolean)this.getModel().getValue("iscontainlower");
        if (isContainLower) {
            DynamicObjectCollection potCollection = POT_MEMBER_SERVICE.queryPotByParentId(Long.valueOf(currentNodeId));
            if (potCollection.size() > 0) {
                potCollection.forEach(pot -> potIds.add((Long)pot.get("Id")));
            }
        }
        qFilters.add(new QFilter("pot", "in", potIds));
    }

    /**
     * Search input is ignored; the handler does nothing.
     */
    public void search(SearchEnterEvent evt) {}

    public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {
        // 加载展开节点的子节点
        String currentNodeId = (String)treeNodeEvent.getNodeId();
        // Expanding a node reloads its children from the service instead of keeping what was built
        // earlier.
        this.refreshTreeView(currentNodeId);
    }

    /**
     * 刷新树视图
     *
     * @param currentNodeId 当前节点id
     */
    private void refreshTreeView(String currentNodeId) {
        TreeNode rootNode = this.getTreeModel().getRoot();
        List<TreeNode> childNodes = this.buildTreeNode(currentNodeId);
        // The node is found by id under the root, and its old children are replaced wholesale. An
        // empty query result therefore clears them.
        TreeNode currentNode = rootNode.getTreeNode(currentNodeId);
        currentNode.setChildren(childNodes.size() > 0 ? childNodes : new ArrayList<>(10));
        // The client tree control only shows the change after this update is pushed.
        this.getTreeListView().getTreeView().updateNode(currentNode);
    }

    /**
     * 构建树节点
     *
     * @param nodeId 节点id
     * @return 子节点
     */
    private List<TreeNode> buildTreeNode(String nodeId) {
        // The virtual root's id maps to parent id 0, which is used to fetch top-level teams. Any
        // other node id must parse as a Long, for example "123" queries children of 123.
        Long parentId = this.getTreeModel().getRoot().getId().equals(nodeId) ? 0L : Long.valueOf(nodeId);
        DynamicObjectCollection potCollection = POT_MEMBER_SERVICE.queryPotByParentId(parentId);
        List<TreeNode> childNodes = new ArrayList<>(10);
        // 行政组有数据
        if (potCollection.size() > 0) {
            for (DynamicObject pot : potCollection) {
                String id = pot.getString("Id");
                String name = pot.getString("name");
                String enable = pot.getString("enable");
                // 只显示已启用的行政组
                if (HRStringUtils.equals("1", enable)) {
                    // The node records its parent id, which is the id passed in, so the virtual
                    // root's id becomes the parent of top-level teams.
                    TreeNode node = new TreeNode(nodeId, id, name);
                    childNodes.add(node);
                    // 递归构建子节点
                    node.setChildren(this.buildTreeNode(id));
                }
            }
        }
        return childNodes;
    }

    public void propertyChanged(PropertyChangedArgs changedArgs) {
        String fieldKey = changedArgs.getProperty().getName();
        if (!HRStringUtils.equals("iscontainlower", fieldKey)) {
            return;
        }
        // Only the first change-set entry is read, and the list reloads only when the value
        // actually flips.
        Boolean newValue = (Boolean)changedArgs.getChangeSet()[0].getNewValue();
        Boolean oldValue = (Boolean)changedArgs.getChangeSet()[0].getOldValue();
        if (!newValue.equals(oldValue)) {
            BillList billList = this.getControl("billlistap");
            billList.refresh();
        }
    }

}
