package kd.bos.form.control.events;

/**
 * Stand-in of the host's tree node check listener.
 */
public interface TreeNodeCheckListener {
    void treeNodeCheck(TreeNodeCheckEvent event);
}
