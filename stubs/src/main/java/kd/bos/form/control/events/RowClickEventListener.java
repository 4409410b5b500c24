/* Stand-in for the host platform's class: holds only the members this project calls. */
package kd.bos.form.control.events;

public interface RowClickEventListener {
    default void entryRowClick(RowClickEvent evt) {
    }
}
