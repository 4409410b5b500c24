/* Stand-in for the host platform's class: holds only the members this project calls. */
package kd.bos.form.control;

import kd.bos.mvc.form.FormView;

public class Label extends Control {
    public void setText(String text) {
        ((FormView) getView()).setText(getKey(), text);
    }
}
