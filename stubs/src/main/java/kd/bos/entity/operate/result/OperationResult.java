/* Stand-in for the host platform's class: holds only the members this project calls. */
package kd.bos.entity.operate.result;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private boolean success = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final ValidateResultCollection validateResult = new ValidateResultCollection();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    public List<OperateErrorInfo> getAllErrorOrValidateInfo() {
        return validateResult.getAllErrorInfo();
    }

    public void addError(String message, Integer rowIndex) {
        success = false;
        if (validateResult.getValidateErrors().isEmpty()) {
            validateResult.addValidateError(new ValidateResult());
        }
        validateResult.getValidateErrors().get(0).addErrorInfo(new OperateErrorInfo(message, rowIndex));
    }
}
