/* Stand-in for the host platform's class: holds only the members this project calls. */
package kd.bos.dataentity.entity;

public interface ILocaleString {
    String getLocaleValue();
}
