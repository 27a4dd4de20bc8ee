// Stand-in of the kd.bos platform: an element the print engine is about to output.
package kd.bos.entity.plugin.args;

public class OutputElementArgs {
    private final PrintOutputElement output;

    public OutputElementArgs(PrintOutputElement output) {
        this.output = output;
    }

    public PrintOutputElement getOutput() {
        return output;
    }
}
