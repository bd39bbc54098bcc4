package kd.bos.form;

/**
 * Stand-in of the host's ways of showing a form.
 */
public enum ShowType {
    Modal, MainNewTabPage
}
