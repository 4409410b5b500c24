/* Stand-in for the host platform's class: holds only the members this project calls. */
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

public class FormOperate extends AbstractOperate {
    public FormOperate(String operateKey, String operateType, IFormView view, OperateOption option) {
        super(operateKey, operateType, view, option);
    }
}
