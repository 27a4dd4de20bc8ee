// Stand-in of the kd.bos platform: the inline size and margins of a shown form (kept, not rendered).
package kd.bos.form;

public class StyleCss {
    private String height;
    private String width;
    private String marginLeft;
    private String marginRight;

    public void setHeight(String height) {
        this.height = height;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public void setMarginLeft(String marginLeft) {
        this.marginLeft = marginLeft;
    }

    public void setMarginRight(String marginRight) {
        this.marginRight = marginRight;
    }
}
