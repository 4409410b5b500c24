/* Stand-in for the host platform's class: holds only the members this project calls. */
package kd.bos.form.control;

import kd.bos.mvc.form.FormView;

public class Html extends Control {
    public void setConent(String content) {
        ((FormView) getView()).setText(getKey(), content);
    }
}
