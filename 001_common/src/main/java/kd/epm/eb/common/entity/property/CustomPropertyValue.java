package kd.epm.eb.common.entity.property;

/**
 * A value of a dimension's custom property.
 */
public class CustomPropertyValue {

    private final Long id;
    private final Long propertyId;
    private final String number;
    private final String name;

    public CustomPropertyValue(Long id, Long propertyId, String number, String name) {
        this.id = id;
        this.propertyId = propertyId;
        this.number = number;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public Long getPropertyId() {
        return propertyId;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
