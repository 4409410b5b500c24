/* Stand-in for the host platform's class: holds only the members this project calls. */
package kd.bos.form.control;

import kd.bos.mvc.form.FormView;

public class Image extends Control {
    public void setUrl(String url) {
        ((FormView) getView()).setText(getKey(), url);
    }
}
