/* Stand-in for the host platform's class: holds only the members this project calls. */
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage, InContainer, NewWindow, Floating, InCurrentForm, NonModal
}
