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

    /** One changed value: its entry row (-1 for a header field) and its new value. */
    public static class ChangeData {
        private final int rowIndex;
        private final Object newValue;

        public ChangeData(int rowIndex, Object newValue) {
            this.rowIndex = rowIndex;
            this.newValue = newValue;
        }

        public int getRowIndex() {
            return rowIndex;
        }

        public Object getNewValue() {
            return newValue;
        }
    }
}
