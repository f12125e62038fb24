/*
 * Enables the veil only when the parent's check passes and the Wicket component itself is both
 * enabled and allowed to be enabled.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.web.veil;

import org.apache.wicket.Component;

public class DisabledVeil extends Veil {

    private static final long serialVersionUID = 1L;

    public DisabledVeil() {
    }

    public DisabledVeil(String className) {
        super(className);
    }

    @Override
    public boolean isEnabled(Component component) {
        return super.isEnabled(component) && component.isEnabled() && (component.isEnableAllowed());
    }
}
