/*
 * A callback that takes the name of a changed property and its new value.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer;

public interface PropertyChangeListener {

    void onPropertyChanged( String property, Object newValue );
}
