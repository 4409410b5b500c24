/*
 * Restricts the pmdperson lookup on the assessment-policy form to persons whose bussinessfield id
 * equals 105010. registerListener hooks this class onto that field, and beforeF7Select adds the
 * filter each time the lookup opens.
 */
package kd.opmc.pbs.formplugin.web.assess;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public class AssessPolicyPlugin extends HRDataBaseEdit implements BeforeF7SelectListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit pmdPerson = this.getView().getControl("pmdperson");
        pmdPerson.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = ((Control) beforeF7SelectEvent.getSource()).getKey();
        if (HRStringUtils.equals("pmdperson", fieldKey)) {
            // 只允许选择所属业务领域为指定id的人员
            QFilter idFilter = new QFilter("bussinessfield.id", "=", 105010L);
            // The filter is appended to the custom filters, so it narrows the lookup together with
            // any filters already present rather than replacing them.
            beforeF7SelectEvent.getCustomQFilters().add(idFilter);
        }
    }
}
