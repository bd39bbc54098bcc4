package kd.epm.eb.common.entity.property;

/**
 * A value of a dimension's custom property.
 */
public class CustomPropertyValue {

    private final Long id;
    private final String number;
    private final String name;

    public CustomPropertyValue(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
