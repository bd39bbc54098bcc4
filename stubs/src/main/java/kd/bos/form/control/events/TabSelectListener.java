package kd.bos.form.control.events;

/**
 * Stand-in of the host's tab pick listener.
 */
public interface TabSelectListener {
    void tabSelected(TabSelectEvent event);
}
