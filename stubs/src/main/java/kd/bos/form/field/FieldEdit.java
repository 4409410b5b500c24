/* Stand-in for the host platform's class: holds only the members this project calls. */
package kd.bos.form.field;

import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

public class FieldEdit extends Control {

    public void setMustInput(boolean mustInput) {
        ((FormView) getView()).setMustInput(getKey(), mustInput);
    }

    public boolean isMustInput() {
        return ((FormView) getView()).isMustInput(getKey());
    }

    public void setEnable(String tag, boolean enable, int row) {
        getView().setEnable(enable, row, getKey());
    }

    public String getFieldKey() {
        return getKey();
    }
}
