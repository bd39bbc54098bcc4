package kd.bos.dataentity.entity;

import java.util.Objects;

/**
 * Stand-in of the host's localised text: one language only.
 */
public class LocaleString {

    private final String text;

    public LocaleString(String text) {
        this.text = text == null ? "" : text;
    }

    @Override
    public String toString() {
        return text;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof LocaleString && Objects.equals(text, other.toString());
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }
}
