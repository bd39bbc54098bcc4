package kd.bos.form.field.events;

/**
 * Stand-in of the host's listener before a basedata field's selection list opens.
 */
public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent event);
}
