package kd.bos.form.control;

/**
 * Stand-in of the host's form control.
 */
public class Control {

    private final String key;

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
