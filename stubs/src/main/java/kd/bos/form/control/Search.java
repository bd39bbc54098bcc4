package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

/**
 * Stand-in of the host's search box.
 */
public class Search extends Control {

    private final List<SearchEnterListener> listeners = new ArrayList<>();

    public Search(String key) {
        super(key);
    }

    public void addEnterListener(SearchEnterListener listener) {
        listeners.add(listener);
    }

    /** Host action: a person types text and presses enter. */
    public void enter(String text) {
        listeners.forEach(l -> l.search(new SearchEnterEvent(this, text)));
    }
}
