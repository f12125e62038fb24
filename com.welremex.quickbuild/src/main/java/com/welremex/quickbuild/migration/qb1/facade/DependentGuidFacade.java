package com.welremex.quickbuild.migration.qb1.facade;

import java.io.Serializable;

/**
 * A dependency link of 1.x. The migration does not carry it over; the class lets backup.xml be read.
 */
public class DependentGuidFacade implements Serializable {

}
