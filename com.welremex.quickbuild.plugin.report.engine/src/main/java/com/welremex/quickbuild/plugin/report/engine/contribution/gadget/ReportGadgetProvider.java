/*
 * Supplies the Gadget class passed to its constructor to the GadgetProvider extension point, and
 * returns that same class each time it is asked.
 */
package com.welremex.quickbuild.plugin.report.engine.contribution.gadget;

import com.welremex.quickbuild.extensionpoint.GadgetProvider;
import com.welremex.quickbuild.extensionpoint.support.Gadget;

public class ReportGadgetProvider extends GadgetProvider {
	
	final Class<? extends Gadget> clazz;

    public ReportGadgetProvider(Class<? extends Gadget> clazz) {
        this.clazz = clazz;
    }

    @Override
    public Class<? extends Gadget> getGadgetClass() {
        return clazz;
    }
}
