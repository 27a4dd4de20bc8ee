// Stand-in of the kd.bos platform: the answer of a licence check.
package kd.bos.servicehelper.license;

public class LicenseCheckResult {
    private final boolean passed;
    private final String message;

    LicenseCheckResult(boolean passed, String message) {
        this.passed = passed;
        this.message = message;
    }

    public boolean isPassed() {
        return passed;
    }

    public String getMessage() {
        return message;
    }
}
