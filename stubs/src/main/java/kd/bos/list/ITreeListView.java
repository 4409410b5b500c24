/* Stand-in for the host platform's class: holds only the members this project calls. */
package kd.bos.list;

import kd.bos.entity.tree.ITreeModel;
import kd.bos.form.control.TreeView;

public interface ITreeListView extends IListView {
    ITreeModel getTreeModel();

    TreeView getTreeView();
}
