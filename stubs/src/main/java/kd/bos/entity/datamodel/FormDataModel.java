/* Stand-in for the host platform's class: holds only the members this project calls. */
package kd.bos.entity.datamodel;

import kd.bos.entity.MainEntityType;

public class FormDataModel extends AbstractFormDataModel {
    public FormDataModel(MainEntityType type) {
        super(type);
    }
}
