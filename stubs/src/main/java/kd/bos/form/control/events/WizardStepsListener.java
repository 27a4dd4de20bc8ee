// Stand-in of the kd.bos platform: listens to the steps of a wizard.
package kd.bos.form.control.events;

public interface WizardStepsListener {
    void update(StepEvent stepEvent);
}
