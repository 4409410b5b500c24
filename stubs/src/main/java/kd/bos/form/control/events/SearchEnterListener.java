/* Stand-in for the host platform's class: holds only the members this project calls. */
package kd.bos.form.control.events;

public interface SearchEnterListener {
    void search(SearchEnterEvent evt);
}
