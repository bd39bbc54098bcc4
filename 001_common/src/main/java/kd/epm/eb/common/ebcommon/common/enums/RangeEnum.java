/*
 * Wraps the common RangeEnum. getValue returns the wrapped index, so VALUE_30 gives 30, and
 * getName returns the wrapped localized name. The wrapped constant's flags are not exposed.
 */
package kd.epm.eb.common.ebcommon.common.enums;

/**
 * Member ranges by their int value, over the common RangeEnum.
 */
public enum RangeEnum {
    VALUE_10(kd.epm.eb.common.enums.RangeEnum.ONLY),
    VALUE_20(kd.epm.eb.common.enums.RangeEnum.DIRECT_CHILDREN),
    VALUE_30(kd.epm.eb.common.enums.RangeEnum.ONLY_AND_DIRECT_CHILDREN),
    VALUE_40(kd.epm.eb.common.enums.RangeEnum.ALL_CHILDREN),
    VALUE_50(kd.epm.eb.common.enums.RangeEnum.ONLY_AND_ALL_CHILDREN);

    private final kd.epm.eb.common.enums.RangeEnum range;

    RangeEnum(kd.epm.eb.common.enums.RangeEnum range) {
        this.range = range;
    }

    public int getValue() {
        return range.getIndex();
    }

    public String getName() {
        return range.getName();
    }
}
