/* Stand-in for the host platform's class: holds only the members this project calls. */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty extends IMetadata {
}
