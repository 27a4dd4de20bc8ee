// Stand-in of the kd.bos platform: how and where a form opens (modal, or in a container control).
package kd.bos.form;

public class OpenStyle {
    private ShowType showType;
    private String targetKey;
    private StyleCss inlineStyleCss;
    private final java.util.Map<String, Object> config = new java.util.HashMap<>();

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public String getTargetKey() {
        return targetKey;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }

    public void setInlineStyleCss(StyleCss inlineStyleCss) {
        this.inlineStyleCss = inlineStyleCss;
    }

    /** The style's other settings, by name. */
    public java.util.Map<String, Object> getConfig() {
        return config;
    }
}
