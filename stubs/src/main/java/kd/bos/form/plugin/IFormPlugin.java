/* Stand-in for the host platform's class: holds only the members this project calls. */
package kd.bos.form.plugin;

import kd.bos.form.IFormView;

public interface IFormPlugin {
    void setView(IFormView view);
}
