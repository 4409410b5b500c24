/* Stand-in for the host platform's class: holds only the members this project calls. */
package kd.bos.form.field.events;

public interface BasedataEditListener {
    default void afterBindingData(AfterBindingDataEvent evt) {
    }
}
