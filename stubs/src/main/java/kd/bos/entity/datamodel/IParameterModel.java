/* Stand-in for the host platform's class: holds only the members this project calls. */
package kd.bos.entity.datamodel;

public interface IParameterModel extends IDataModel {
    Long getOrgId();
}
