/*
 * Fills the read-only header of a project organisation team form once data is bound, and fills it
 * again whenever the team leader field changes. The team name label takes the localized value of
 * the model's name, and the admin org and parent labels show the referenced record's name or a
 * localized placeholder when the field is empty. The member count comes from the shared team
 * service, looked up by the entity id. For the team leader and team manager, the service loads the
 * person record, which supplies the head image URL and the label text.
 */
package kd.opmc.pbs.formplugin.web.pot;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.pbs.business.application.service.pot.ProjectOrgTeamApplicationService;

public class ProjectOrgTeamHeadEdit extends HRDataBaseEdit {

    private final static ProjectOrgTeamApplicationService POT_SERVICE = ProjectOrgTeamApplicationService.getInstance();

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after the base binding so that the model values it reads are already loaded.
        setValue();
    }

    private void setValue() {
        Label potNameLab = this.getControl("potnamelab");
        potNameLab.setText(((ILocaleString) this.getModel().getValue("name")).getLocaleValue());
        setLabelTextForDy("adminorglab", "adminorg");
        setLabelTextForDy("parentlab", "parent");
        int memberCount = POT_SERVICE.countMember(this.getModel().getDataEntity().getLong("id"));
        Label memberCountLab = this.getControl("membercountlab");
        memberCountLab.setText(String.valueOf(memberCount));
        setPersonInfo("teamleader", "teamleaderimg", "teamleaderlab");
        setPersonInfo("teammanager", "teammanagerimg", "teammanagerlab");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // Only a team leader change refreshes the header; all other property changes are ignored.
        // A refresh rebuilds every control, including a new member count query.
        if (!StringUtils.equals("teamleader", propertyName)) {return;}
        this.setValue();
    }

    /**
     * The field holds a reference whose "person.id" is passed to the service. If the service
     * returns no person, the image and label keep whatever they showed before.
     */
    private void setPersonInfo(String depEmpField, String img, String lab) {
        DynamicObject depEmp = (DynamicObject) this.getModel().getValue(depEmpField);
        Image image = this.getControl(img);
        Label label = this.getControl(lab);
        // With no value in the field, the image and label are emptied.
        if (ObjectUtils.isEmpty(depEmp)) {
            image.setUrl(null);
            label.setText(null);
            return;
        }
        DynamicObject person = POT_SERVICE.getPerson(depEmp.getLong("person.id"));
        if (!ObjectUtils.isEmpty(person)) {
            image.setUrl(HRImageUrlUtil.getImageFullUrl(person.getString("headsculpture")));
            label.setText(person.getString("name"));
        }
    }

    /**
     * Writes the referenced record's "name" to the label, or the localized placeholder text when
     * the reference field is empty.
     */
    private void setLabelTextForDy(String lab, String fieldName) {
        Label label = this.getControl(lab);
        DynamicObject field = (DynamicObject) this.getModel().getValue(fieldName);
        label.setText(ObjectUtils.isEmpty(field) ? ResManager.loadKDString("无", "ProjectOrgTeamHeadEdit_0",
                "opmc-pbs-formplugin") : field.getString("name"));
    }
}
