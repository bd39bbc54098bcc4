package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

/**
 * Stand-in of the host's operation error.
 */
public class OperateErrorInfo {

    private String title;
    private ErrorLevel level;
    private String message;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setLevel(ErrorLevel level) {
        this.level = level;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
