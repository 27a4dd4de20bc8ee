// Stand-in of the kd.bos platform: one output element of a print (its value map and whether it is hidden).
package kd.bos.entity.plugin.args;

import java.util.Map;

public class PrintOutputElement {
    private final String key;
    private final Map<String, Object> value;
    private Boolean hide = Boolean.FALSE;

    public PrintOutputElement(String key, Map<String, Object> value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    public Boolean isHide() {
        return hide;
    }

    public void setHide(Boolean hide) {
        this.hide = hide;
    }
}
