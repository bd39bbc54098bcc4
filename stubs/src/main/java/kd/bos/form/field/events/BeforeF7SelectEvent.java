package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.entity.property.FieldProp;
import kd.bos.form.FormShowParameter;

/**
 * Stand-in of the host's event before a basedata field's selection list opens.
 */
public class BeforeF7SelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final FieldProp property;
    private final FormShowParameter formShowParameter;

    public BeforeF7SelectEvent(Object source, FieldProp property, FormShowParameter formShowParameter) {
        super(source);
        this.property = property;
        this.formShowParameter = formShowParameter;
    }

    public FieldProp getProperty() {
        return property;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }
}
