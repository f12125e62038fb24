/*
 * Package-private list of five servlet kinds that servlet metric groups pass upward.
 */
package com.welremex.quickbuild.plugin.measurement.core.meta;

enum ServletType {
	UI,
	REST,
	RPC,
	DOWNLOAD,
	UPLOAD;
}
