package kd.epm.eb.common.enums.dimensionEnums;

/**
 * What a range selection holds: members or custom property values. The index keys the selection's
 * id lists and marks the kind of a permission's entity.
 */
public enum RangeF7PropertyCataEnum {
    Member("1"), Property("2");

    private final String index;

    RangeF7PropertyCataEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
