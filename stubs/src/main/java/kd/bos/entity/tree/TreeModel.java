/* Stand-in for the host platform's class: holds only the members this project calls. */
package kd.bos.entity.tree;

public class TreeModel implements ITreeModel {
    private TreeNode root = new TreeNode("", "0", "全部");
    private Object currentNodeId = "0";

    @Override
    public TreeNode getRoot() {
        return root;
    }

    @Override
    public void setRoot(TreeNode root) {
        this.root = root;
    }

    @Override
    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    @Override
    public void setCurrentNodeId(Object currentNodeId) {
        this.currentNodeId = currentNodeId;
    }
}
