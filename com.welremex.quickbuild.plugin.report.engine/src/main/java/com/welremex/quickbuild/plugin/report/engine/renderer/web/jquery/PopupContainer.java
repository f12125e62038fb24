/*
 * Lets a component expose the JQPopupWindow it uses.
 */
package com.welremex.quickbuild.plugin.report.engine.renderer.web.jquery;

public interface PopupContainer {
	JQPopupWindow getPopup();
}
