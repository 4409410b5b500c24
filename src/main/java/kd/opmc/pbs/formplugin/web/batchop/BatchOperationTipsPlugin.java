/*
 * Fills a result-tips page for batch operations from custom parameters passed in by the opening
 * form, and can turn those parameters into an Excel download. After data binding, each of the six
 * label keys is read as a parameter name, and its text is pushed into a freshly built label
 * control. When the exportexcel operation finishes, the file name, row data and JSON header list
 * are read from the same parameters. An export URL is then built, and the client is told to
 * download it.
 */
package kd.opmc.pbs.formplugin.web.batchop;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.control.LabelAp;
import kd.hr.hbp.business.servicehelper.HRExportDataHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

public class BatchOperationTipsPlugin extends HRDynamicFormBasePlugin {
    private static final Log logger = LogFactory.getLog(BatchOperationTipsPlugin.class);
    /**
     * Each entry is both a control key on the page and the name of the custom parameter whose
     * string becomes that label's text.
     */
    private static final String[] LBL_LIST = {"lbl_allnum", "lbl_fitnum", "lbl_fit",
            "lbl_nofitnum", "lbl_nofit", "lbl_final"};

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if(HRStringUtils.equals(args.getOperateKey(), "exportexcel")){
            exportExcel();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        updatePage();
    }

    private void exportExcel() {
        String excelName = (String) this.getView().getFormShowParameter().getCustomParam("excelname");
        List<Map<String, Object>> exportDataList =
                (List<Map<String, Object>>) this.getView().getFormShowParameter().getCustomParam("exportdatalist");
        List<HRExportHeadObject> headDataList = new ArrayList<>();
        // If the header JSON cannot be parsed, the error is logged and the export continues with
        // the empty header list.
        try {
            headDataList = HRJSONUtils.cast(this.getView().getFormShowParameter()
                    .getCustomParam("headdatalist").toString(), List.class, HRExportHeadObject.class);
        } catch (IOException e) {
            logger.error(e);
        }

        String exportUrl = null;
        try {
            exportUrl = HRExportDataHelper.getExportExcelUrl(excelName, exportDataList, headDataList);
        } catch (IOException e) {
            logger.error(e);
        }

        // A failed or empty export produces no download action, so the user sees nothing beyond
        // the logged error.
        if (!HRStringUtils.isEmpty(exportUrl)) {
            IClientViewProxy clientViewProxy = (IClientViewProxy) getView().getService(IClientViewProxy.class);
            clientViewProxy.addAction("download", exportUrl);
        }
    }

    private void updatePage() {
        for (String lbl : LBL_LIST) {
            String param = (String) this.getView().getFormShowParameter().getCustomParam(lbl);
            LabelAp labelAp = createLabel(lbl, param);
            // Replacing the control metadata is what makes the new label text appear in the client
            // view.
            this.getView().updateControlMetadata(lbl, labelAp.createControl());
        }
    }

    private LabelAp createLabel(String key, String name) {
        LabelAp labelAp = new LabelAp();
        labelAp.setKey(key);
        labelAp.setName(new LocaleString(name));
        return labelAp;
    }
}
