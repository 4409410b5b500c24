/* Stand-in for the host platform's class: holds only the members this project calls. */
package kd.bos.list.plugin;

import kd.bos.entity.tree.ITreeModel;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.ITreeListView;

public class StandardTreeListPlugin extends AbstractListPlugin {
    private ITreeListView treeListView;

    public void setTreeListView(ITreeListView treeListView) {
        this.treeListView = treeListView;
    }

    public ITreeListView getTreeListView() {
        return treeListView;
    }

    public ITreeModel getTreeModel() {
        return treeListView.getTreeModel();
    }

    public void treeNodeClick(TreeNodeEvent e) {
        getTreeModel().setCurrentNodeId(e.getNodeId());
    }
}
