/* Stand-in for the host platform's class: holds only the members this project calls. */
package kd.bos.entity.report;

import java.io.Serializable;

public abstract class AbstractReportColumn implements Serializable {
    private static final long serialVersionUID = 1L;
}
