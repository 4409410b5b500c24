/* Stand-in for the host platform's class: holds only the members this project calls. */
package kd.bos.parameter;

import kd.bos.form.FormShowParameter;

public class ParameterShowParameter extends FormShowParameter {
    private static final long serialVersionUID = 1L;
}
