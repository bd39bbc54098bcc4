package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * Stand-in of the host's tree node check or uncheck.
 */
public class TreeNodeCheckEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final String nodeId;
    private final boolean checked;

    public TreeNodeCheckEvent(Object source, String nodeId, boolean checked) {
        super(source);
        this.nodeId = nodeId;
        this.checked = checked;
    }

    public String getNodeId() {
        return nodeId;
    }

    public boolean isChecked() {
        return checked;
    }
}
