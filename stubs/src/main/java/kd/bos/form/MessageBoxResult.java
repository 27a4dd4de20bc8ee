// Stand-in of the kd.bos platform: the answer to a confirm box (OK answers as Yes).
package kd.bos.form;

public enum MessageBoxResult {
    Cancel(2),
    Yes(6),
    No(7);

    private final int value;

    MessageBoxResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
