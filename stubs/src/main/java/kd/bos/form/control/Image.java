// Stand-in of the kd.bos platform: an image.
package kd.bos.form.control;

public class Image extends Control {
    private String url;

    public void setUrl(String url) {
        this.url = url;
    }

    /** The image shown (for the stand-in host to read). */
    public String getUrl() {
        return url;
    }
}
