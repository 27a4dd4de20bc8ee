// Stand-in of the kd.bos platform: a countdown; the host says when it ends.
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.ext.form.control.events.CountDownEvent;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.control.Control;

public class CountDown extends Control {
    private final List<CountDownListener> listeners = new ArrayList<>();
    private int duration;
    private boolean running;

    public void addCountDownListener(CountDownListener listener) {
        listeners.add(listener);
    }

    public void setDuration(int seconds) {
        this.duration = seconds;
    }

    /**
     * In this stub start only sets a flag and no time passes, so the end comes only when fireEnd
     * is called; on the platform the countdown runs on the client for the set duration and then
     * raises onCountDownEnd by itself.
     */
    public void start() {
        running = true;
    }

    /** Delivers the end of the countdown (the stand-in host's entry). */
    public void fireEnd() {
        running = false;
        for (CountDownListener listener : new ArrayList<>(listeners)) {
            listener.onCountDownEnd(new CountDownEvent(this));
        }
    }
}
