package kd.bos.form.events;

import java.util.EventObject;

/**
 * Stand-in of the host's event before a form closes: whether to ask about unsaved changes.
 */
public class BeforeClosedEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private boolean checkDataChange = true;

    public BeforeClosedEvent(Object source) {
        super(source);
    }

    public boolean isCheckDataChange() {
        return checkDataChange;
    }

    public void setCheckDataChange(boolean checkDataChange) {
        this.checkDataChange = checkDataChange;
    }
}
