// Stand-in of the kd.bos platform: base of print service plug-ins, called by the print engine.
package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;
import kd.bos.entity.plugin.args.OutputElementArgs;

public abstract class AbstractPrintServicePlugin {
    /** Lets the plug-in replace the data entities that are printed. */
    public void customPrintDataEntities(CustomPrintDataEntitiesArgs e) {
    }

    /** Called for each element the engine outputs, before it is written. */
    public void afterOutputElement(OutputElementArgs e) {
    }
}
