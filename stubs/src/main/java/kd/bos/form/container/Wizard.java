// Stand-in of the kd.bos platform: the step bar of a wizard.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.WizardStepsListener;

public class Wizard extends Control {
    private final List<WizardStepsListener> listeners = new ArrayList<>();
    private int currentStep;

    public void addWizardStepsListener(WizardStepsListener listener) {
        listeners.add(listener);
    }

    /** Shows the step given under "currentStep". */
    public void setWizardCurrentStep(Map<String, Object> stepMap) {
        Object step = stepMap.get("currentStep");
        currentStep = step == null ? 0 : Integer.parseInt(String.valueOf(step));
    }

    /** The step shown (for the stand-in host to read). */
    public int getCurrentStep() {
        return currentStep;
    }
}
