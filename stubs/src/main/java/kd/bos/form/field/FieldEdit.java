package kd.bos.form.field;

import kd.bos.entity.property.FieldProp;
import kd.bos.form.control.Control;

/**
 * Stand-in of the host's field editor.
 */
public class FieldEdit extends Control {

    private final FieldProp property;

    public FieldEdit(FieldProp property) {
        super(property.getName());
        this.property = property;
    }

    public String getFieldKey() {
        return getKey();
    }

    public FieldProp getProperty() {
        return property;
    }
}
