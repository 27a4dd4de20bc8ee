// Stand-in of the kd.bos platform: the buttons of a confirm box.
package kd.bos.form;

public enum MessageBoxOptions {
    OKCancel,
    YesNo
}
