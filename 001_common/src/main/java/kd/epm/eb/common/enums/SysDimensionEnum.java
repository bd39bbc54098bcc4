/*
 * System dimensions by number; Entity's number is the same text as its constant.
 */
package kd.epm.eb.common.enums;

public enum SysDimensionEnum {
    Entity("Entity");

    private final String number;

    SysDimensionEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
