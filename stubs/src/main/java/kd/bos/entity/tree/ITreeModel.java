/* Stand-in for the host platform's class: holds only the members this project calls. */
package kd.bos.entity.tree;

public interface ITreeModel {
    TreeNode getRoot();

    void setRoot(TreeNode root);

    Object getCurrentNodeId();

    void setCurrentNodeId(Object nodeId);
}
