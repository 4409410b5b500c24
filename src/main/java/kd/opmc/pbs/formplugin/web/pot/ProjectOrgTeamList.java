/*
 * Drives the tree list of project organisation teams. Clicking a team name opens the team form in
 * a new main tab in view status. The "updatepot" operation is taken over: after checking the
 * selection count, whether the team can still be updated and a mutex lock, it opens the same form
 * in edit status. The toolbar refresh rebuilds the whole tree from the root by querying child
 * teams level by level, and it keeps only enabled ones.
 */
package kd.opmc.pbs.formplugin.web.pot;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.application.service.pot.ProjectOrgTeamApplicationService;

/**
 * @description: 项目组织团队树列表plugin
 */
public class ProjectOrgTeamList extends StandardTreeListPlugin {

    private final static ProjectOrgTeamApplicationService POT_SERVICE = ProjectOrgTeamApplicationService.getInstance();

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The default hyperlink handling is always cancelled, so links other than the name column
        // on this entity do nothing.
        args.setCancel(true);
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        if (HRStringUtils.equals(fieldName, "name") && StringUtils.equals(this.getView().getEntityId(), "bos_templatetreelist")) {
            Long pkId = (Long) this.getFocusRowPkId();
            showPotDetailPage(pkId, OperationStatus.VIEW);
        }
    }

    /**
     * Both view and edit openings pass "updatepot" as the openOp custom parameter. The tab caption
     * is the name of the selected row whose key equals pkId. If no selected row matches, the
     * form's own caption is left.
     */
    private void showPotDetailPage(Long pkId, OperationStatus status) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("pbs_projectorgteam_edit");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(status);
        showParameter.setCustomParam("openOp", "updatepot");
        ListSelectedRow focusRow = this.getSelectedRows().stream().filter(select -> pkId.equals(select.getPrimaryKeyValue())).findFirst().orElse(null);
        if (!ObjectUtils.isEmpty(focusRow)) {
            showParameter.setCaption(focusRow.getName());
        }
        showParameter.setPkId(pkId);
        this.getView().showForm(showParameter);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The super call runs first; after that, only the "updatepot" key is handled here.
        super.beforeDoOperation(args);
        FormOperate formOp = (FormOperate) args.getSource();
        String operateKey = formOp.getOperateKey();
        if (!StringUtils.equals(operateKey, "updatepot")) return;
        // The standard operation is always cancelled; the edit form is opened by hand below only
        // if every check passes.
        args.setCancel(true);
        ListSelectedRowCollection selectedData = args.getListSelectedData();
        // With two or more rows a tip is shown and nothing opens; only a single selection goes on.
        if (selectedData.size() > 1) {
            String msg = ResManager.loadKDString("暂不支持批量变更。", "ProjectOrgTeamList_0", "opmc-pbs-formplugin");
            this.getView().showTipNotification(msg);
        } else {
            Long primaryKeyValue = (Long) selectedData.get(0).getPrimaryKeyValue();
            if (!POT_SERVICE.canUpdate(primaryKeyValue)) {
                String msg = ResManager.loadKDString("团队已封存。", "ProjectOrgTeamList_1", "opmc-pbs-formplugin");
                this.getView().showTipNotification(msg);
                return ;
            }
            // The lock is keyed by the team's primary key as a string, on entity
            // "pbs_projectorgteam" and this operation key. A second user who asks for the same
            // team and operation is refused, and the tip shows the message that require writes
            // into msg.
            MutexLockInfo lockInfo = new MutexLockInfo(String.valueOf(primaryKeyValue), null, null, "pbs_projectorgteam", operateKey, true, "default");
            StringBuilder msg = new StringBuilder();
            boolean require = MutexHelper.require(this.getView(), lockInfo, msg);
            if (require) {
                showPotDetailPage(primaryKeyValue, OperationStatus.EDIT);
            } else {
                this.getView().showTipNotification(msg.toString());
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (HRStringUtils.equals("tblrefresh", evt.getItemKey())) {
            // The refresh always starts from the root, so the whole tree is rebuilt rather than
            // only the focused branch.
            refreshTreeView(this.getTreeModel().getRoot().getId());
        }
    }

    private void refreshTreeView(String currentNodeId) {
        TreeNode rootNode = this.getTreeModel().getRoot();
        List<TreeNode> childNodes = buildTreeNode(currentNodeId);
        TreeNode currentNode = rootNode.getTreeNode(currentNodeId);
        // When there are no children, a new empty list replaces the node's old children, so teams
        // that have gone away disappear from the view.
        currentNode.setChildren(childNodes.size() > 0 ? childNodes : new ArrayList<>(10));
        this.getTreeListView().getTreeView().updateNode(currentNode);
    }

    /**
     * Works depth first with one service query per node. The root id maps to parent id 0; any
     * other node id must parse as a Long.
     */
    private List<TreeNode> buildTreeNode(String nodeId) {
        Long parentId = this.getTreeModel().getRoot().getId().equals(nodeId) ? 0L : Long.valueOf(nodeId);
        DynamicObjectCollection potCollection = POT_SERVICE.queryPotByParentId(parentId);
        List<TreeNode> childNodes = new ArrayList<>(10);
        if (potCollection.size() > 0) {
            for (DynamicObject pot : potCollection) {
                String id = pot.getString("Id");
                String name = pot.getString("name");
                String enable = pot.getString("enable");
                // Only teams whose enable value is "1" are added, and recursion happens only
                // inside this branch, so a disabled team hides its whole subtree. Example: if root
                // child 5 is enabled and its child 7 is disabled, the result is node 5 with an
                // empty child list.
                if (HRStringUtils.equals("1", enable)) {
                    TreeNode node = new TreeNode(nodeId, id, name);
                    childNodes.add(node);
                    node.setChildren(buildTreeNode(id));
                }
            }
        }
        return childNodes;
    }
}
