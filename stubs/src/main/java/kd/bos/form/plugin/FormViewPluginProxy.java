/* Stand-in for the host platform's class: holds only the members this project calls. */
package kd.bos.form.plugin;

import java.util.EventObject;
import java.util.List;

public class FormViewPluginProxy {
    private final List<AbstractFormPlugin> plugins;

    public FormViewPluginProxy(List<AbstractFormPlugin> plugins) {
        this.plugins = plugins;
    }

    public void fireAfterLoadData(EventObject e) {
        plugins.forEach(p -> p.afterLoadData(e));
    }
}
