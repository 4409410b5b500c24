/* Stand-in for the host platform's class: holds only the members this project calls. */
package kd.bos.entity.operate.result;

import java.io.Serializable;

public class OperateErrorInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String message;
    private Integer rowIndex;
    private Object pkValue;

    public OperateErrorInfo() {
    }

    public OperateErrorInfo(String message, Integer rowIndex) {
        this.message = message;
        this.rowIndex = rowIndex;
    }

    public String getMessage() {
        return message;
    }

    public Integer getRowIndex() {
        return rowIndex;
    }

    public Object getPkValue() {
        return pkValue;
    }
}
