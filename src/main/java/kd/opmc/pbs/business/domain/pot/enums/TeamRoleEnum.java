/*
 * Fixed team role constants, each carrying the Long id of a preset team role record, read through
 * getRoleId.
 */
package kd.opmc.pbs.business.domain.pot.enums;

/**
 * 团队角色，id为预置的团队角色数据(pbs_teamrole)
 */
public enum TeamRoleEnum {

    TEAM_ADMIN(1010L),
    TEAM_LEADER(1020L),
    TEAM_MEMBER(1030L),
    GROUP_LEADER(1040L);

    private final Long roleId;

    TeamRoleEnum(Long roleId) {
        this.roleId = roleId;
    }

    public Long getRoleId() {
        return roleId;
    }
}
