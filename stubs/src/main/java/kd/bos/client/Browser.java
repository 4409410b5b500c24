/* Stand-in for the host platform's web client: what a user does in the browser, as calls (open a form, log in). */
package kd.bos.client;

import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.param.ParameterWriter;
import kd.bos.report.ReportShowParameter;
import kd.bos.service.ServiceFactory;

public final class Browser {
    private Browser() {
    }

    /** A fresh start: empty store (preset data comes back), no open pages, locks, parameters or logs; user 1. */
    public static void reset() {
        DataStore.reset();
        FormView.reset();
        MutexHelper.reset();
        ParameterWriter.reset();
        ServiceFactory.getLogs().clear();
        login(1L);
    }

    public static void login(long userId) {
        RequestContext.get().setCurrUserId(userId);
    }

    /** Opens a form by id: a bill or base form as a new record, a list, report or dynamic form as it is. */
    public static Page open(String formId) {
        return open(formId, OperationStatus.ADDNEW, null, null);
    }

    public static Page open(String formId, OperationStatus status, Object pk, Map<String, Object> customParams) {
        String kind = FormConfig.get(formId).getKind();
        FormShowParameter parameter;
        if ("list".equals(kind) || "treelist".equals(kind)) {
            parameter = new ListShowParameter();
        } else if ("report".equals(kind)) {
            parameter = new ReportShowParameter();
        } else {
            parameter = new BillShowParameter();
            ((BillShowParameter) parameter).setPkId(pk);
        }
        parameter.setFormId(formId);
        parameter.setStatus(status);
        if (customParams != null) {
            parameter.setCustomParams(customParams);
        }
        FormView view = FormView.show(parameter, null);
        return view == null ? null : new Page(view);
    }
}
