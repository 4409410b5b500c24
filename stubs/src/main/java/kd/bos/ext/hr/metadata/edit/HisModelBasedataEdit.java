/* Stand-in for the host platform's class: holds only the members this project calls. */
package kd.bos.ext.hr.metadata.edit;

import kd.bos.form.field.BasedataEdit;

public class HisModelBasedataEdit extends BasedataEdit {
}
