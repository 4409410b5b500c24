/* Stand-in for the host platform's class: holds only the members this project calls. */
package kd.bos.bill;

import java.util.List;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;

public class BillViewPluginProxy extends FormViewPluginProxy {
    public BillViewPluginProxy(List<AbstractFormPlugin> plugins) {
        super(plugins);
    }
}
