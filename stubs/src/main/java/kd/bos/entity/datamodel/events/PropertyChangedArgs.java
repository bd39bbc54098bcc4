package kd.bos.entity.datamodel.events;

import kd.bos.entity.property.FieldProp;

/**
 * Stand-in of the host's field change event.
 */
public class PropertyChangedArgs {

    private final FieldProp property;
    private final ChangeData[] changeSet;

    public PropertyChangedArgs(FieldProp property, ChangeData[] changeSet) {
        this.property = property;
        this.changeSet = changeSet;
    }

    public FieldProp getProperty() {
        return property;
    }

    public ChangeData[] getChangeSet() {
        return changeSet;
    }

    /** One changed value. */
    public static class ChangeData {
        private final Object newValue;

        public ChangeData(Object newValue) {
            this.newValue = newValue;
        }

        public Object getNewValue() {
            return newValue;
        }
    }
}
