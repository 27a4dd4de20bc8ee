// Stand-in of the kd.bos platform: the configuration of a form being opened.
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;

public class FormConfig {
    private LocaleString caption;

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }
}
