/* Stand-in for the host platform's class: holds only the members this project calls. */
package kd.bos.form.field;

public class DecimalEdit extends FieldEdit {
}
