package com.welremex.quickbuild.migration.qb1.facade;

import java.io.Serializable;

/**
 * A label of 1.x. The migration does not carry labels over; the class lets backup.xml be read.
 */
public class LabelFacade implements Serializable {

}
