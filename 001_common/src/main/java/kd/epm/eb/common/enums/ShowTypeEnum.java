package kd.epm.eb.common.enums;

/**
 * How tree nodes show a template or member: by number, name, or both.
 */
public enum ShowTypeEnum {
    NUMBER("1"), NAME("2"), NAME_AND_NUMBER("3");

    private final String value;

    ShowTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The type of the value; an unknown or null value gives NAME. */
    public static ShowTypeEnum getShowTypeByValue(String value) {
        for (ShowTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return NAME;
    }
}
