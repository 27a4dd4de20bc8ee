// Stand-in of the kd.bos platform: a button.
package kd.bos.form.control;

public class Button extends Control {
}
