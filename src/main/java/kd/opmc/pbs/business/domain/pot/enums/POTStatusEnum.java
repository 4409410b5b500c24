/*
 * Team status codes, plus a rule that derives a team's status from an enable flag and an effective
 * date.
 */
package kd.opmc.pbs.business.domain.pot.enums;

import java.util.Date;

import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 项目团队状态
 */
public enum POTStatusEnum {

    TO_BE_EFFECTIVE("1"),
    EFFECTIVE("2"),
    SEALED("3");

    private final String value;

    POTStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * An enable flag of "0" wins over any date and gives SEALED. Otherwise a date later than
     * HRDateTimeUtils.truncateDate(now) gives TO_BE_EFFECTIVE. A null date, or one not after that
     * truncated date, gives EFFECTIVE, as does a null or any other flag.
     */
    public static POTStatusEnum calculateTeamStatus(String enable, Date effectDate) {
        if ("0".equals(enable)) {
            return SEALED;
        }
        if (effectDate != null && effectDate.after(HRDateTimeUtils.truncateDate(new Date()))) {
            return TO_BE_EFFECTIVE;
        }
        return EFFECTIVE;
    }
}
