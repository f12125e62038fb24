/*
 * Extends Modification with an extra text field, serialized as "modification", and can be filled
 * from a report DataRow.
 */
package com.welremex.quickbuild.plugin.report.changes.rest;

import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.repositorysupport.Modification;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import org.apache.commons.lang.StringUtils;

@XStreamAlias("modification")
public class RawModification extends Modification {

	private static final long serialVersionUID = 1L;

	private String additional;
	
	public RawModification() {
	}
	
	public RawModification(DataRow row) {
		buildFromRow(row);
	}
	
	/**
	 * Action and pathType go through enum valueOf only when non-empty, so null or "" leaves them
	 * unset, while a name matching no constant throws IllegalArgumentException.
	 */
	protected void buildFromRow(DataRow row) {
		String act = row.getValueAsString("action");
		if (!StringUtils.isEmpty(act))
			setAction(Modification.Action.valueOf(act));
		setEdition(row.getValueAsString("edition"));
		setPath( row.getValueAsString("fileName"));
		String pathType = row.getValueAsString("pathType");
		if (!StringUtils.isEmpty(pathType))
			setPathType(Modification.PathType.valueOf(pathType));
		setPreviousEdition(row.getValueAsString("previousEdition"));
		setAdditional(row.getValueAsString("additional"));
	}

	public String getAdditional() {
		return additional;
	}

	public void setAdditional(String additional) {
		this.additional = additional;
	}
	
}
