/* Stand-in for the host platform's class: holds only the members this project calls. */
package kd.bos.list;

public interface IListColumn {
    String getListFieldKey();

    void setFixed(boolean fixed);
}
