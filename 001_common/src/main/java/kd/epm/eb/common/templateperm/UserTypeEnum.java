/*
 * Two user types with codes 1 and 2; getDesc looks up localized text under UserTypeEnum_ plus the
 * code.
 */
package kd.epm.eb.common.templateperm;

import kd.bos.dataentity.resource.ResManager;

public enum UserTypeEnum {
    USER("1", "用户"), USERGROUP("2", "用户组");

    private final String code;
    private final String desc;

    UserTypeEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return ResManager.loadKDString(desc, "UserTypeEnum_" + code, "epm-eb-common");
    }

    /**
     * Exact match on code; null, or any code other than 1 or 2, throws IllegalArgumentException.
     */
    public static UserTypeEnum getUserTypeByCode(String code) {
        for (UserTypeEnum type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        throw new IllegalArgumentException("no user type " + code);
    }
}
