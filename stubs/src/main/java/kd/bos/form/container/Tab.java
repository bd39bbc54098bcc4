package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

/**
 * Stand-in of the host's tab container.
 */
public class Tab extends Control {

    private final List<TabSelectListener> listeners = new ArrayList<>();

    public Tab(String key) {
        super(key);
    }

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    /** Host action: a person picks a tab. */
    public void select(String tabKey) {
        listeners.forEach(l -> l.tabSelected(new TabSelectEvent(this, tabKey)));
    }
}
