package com.welremex.quickbuild.migration.qb1.facade;

import java.io.Serializable;

/**
 * Links a 1.x build to a label. The migration does not carry labels over; the class lets backup.xml be read.
 */
public class BuildLabelRelationFacade implements Serializable {

}
