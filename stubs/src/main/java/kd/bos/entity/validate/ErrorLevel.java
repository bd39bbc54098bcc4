package kd.bos.entity.validate;

/**
 * Stand-in of the host's error levels.
 */
public enum ErrorLevel {
    Warning, Error
}
