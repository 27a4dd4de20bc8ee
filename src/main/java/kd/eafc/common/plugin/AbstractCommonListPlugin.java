package kd.eafc.common.plugin;

import kd.bos.list.plugin.AbstractListPlugin;

/**
 * Base of the module's list plug-ins. Its subclasses use only what the platform's list plug-in base
 * offers (selection, focused row, list hooks).
 */
public abstract class AbstractCommonListPlugin extends AbstractListPlugin {
}
