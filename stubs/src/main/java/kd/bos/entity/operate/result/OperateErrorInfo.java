// Stand-in of the kd.bos platform: one error of an operation.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo {
    private ErrorLevel level = ErrorLevel.Error;
    private String title;
    private String message;

    public void setLevel(ErrorLevel level) {
        this.level = level;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return title == null ? message : title + ": " + message;
    }
}
