/* Stand-in for the host platform's class: holds only the members this project calls. */
package kd.bos.form.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

public abstract class AbstractOperate {
    private final String operateKey;
    private final String operateType;
    private final IFormView view;
    private final OperateOption option;
    private final Map<String, Object> varMap = new HashMap<>();

    protected AbstractOperate(String operateKey, String operateType, IFormView view, OperateOption option) {
        this.operateKey = operateKey;
        this.operateType = operateType;
        this.view = view;
        this.option = option;
        varMap.put("source.operateKey", operateKey);
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getType() {
        return operateType;
    }

    public IFormView getView() {
        return view;
    }

    public OperateOption getOption() {
        return option;
    }

    public Map<String, Object> getVarMap() {
        return varMap;
    }
}
