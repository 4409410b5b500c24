/* Stand-in for the host platform's class: holds only the members this project calls. */
package kd.bos.permission.model;

public enum AdminType {
    Administrator, SuperAdministrator
}
