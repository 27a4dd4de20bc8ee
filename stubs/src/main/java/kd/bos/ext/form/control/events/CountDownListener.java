// Stand-in of the kd.bos platform: listens to a countdown's end.
package kd.bos.ext.form.control.events;

public interface CountDownListener {
    default void onCountDownEnd(CountDownEvent evt) {
    }
}
