package kd.bos.dataentity.entity;

/**
 * Stand-in of the host's localised field value.
 */
public class OrmLocaleValue extends LocaleString {

    public OrmLocaleValue(String text) {
        super(text);
    }
}
