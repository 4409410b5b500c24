/* Stand-in for the host platform's class: holds only the members this project calls. */
package kd.bos.entity.datamodel;

public interface IBillModel extends IDataModel {
    void load(Object pk);

    Object getPKValue();

    void setPKValue(Object pk);
}
