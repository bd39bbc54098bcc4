package kd.bos.form.control.events;

/**
 * Stand-in of the host's search box listener.
 */
public interface SearchEnterListener {
    void search(SearchEnterEvent event);
}
