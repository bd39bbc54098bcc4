package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * Stand-in of the host's toolbar item click.
 */
public class ItemClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final String itemKey;

    public ItemClickEvent(Object source, String itemKey) {
        super(source);
        this.itemKey = itemKey;
    }

    public String getItemKey() {
        return itemKey;
    }
}
