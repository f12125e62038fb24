/*
 * Serializable holder for the list of ChangeDetection entries. Validation requires 1 to 10000
 * entries, and the list starts empty, so a fresh instance fails that check until an entry is
 * added.
 */
package com.welremex.quickbuild.plugin.scm.clearcase;

import com.welremex.quickbuild.annotation.Editable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.Size;

public class ChangeDetectionConfig implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private List<ChangeDetection> changeDetections = new ArrayList<>();

	@Editable
	@Size(min=1, max=10000)
	public List<ChangeDetection> getChangeDetections() {
		return changeDetections;
	}

	public void setChangeDetections(List<ChangeDetection> changeDetections) {
		this.changeDetections = changeDetections;
	}

}
