/* Stand-in for the host platform's class: holds only the members this project calls. */
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
