/* Stand-in for the host platform's class: holds only the members this project calls. */
package kd.hr.hbp.common.util;

import java.math.BigDecimal;
import java.util.Objects;

import kd.bos.dataentity.utils.ObjectUtils;

public class HRObjectUtils {
    public static boolean isEmpty(Object obj) {
        return ObjectUtils.isEmpty(obj);
    }

    /** Equal values; numbers of different types are compared by value. */
    public static boolean equals(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        }
        return Objects.equals(a, b);
    }
}
