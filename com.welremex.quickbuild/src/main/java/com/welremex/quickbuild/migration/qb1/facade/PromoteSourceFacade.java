package com.welremex.quickbuild.migration.qb1.facade;

import java.io.Serializable;

/**
 * The source of a 1.x promotion. The migration does not use it; the class lets backup.xml be read.
 */
public class PromoteSourceFacade implements Serializable {

}
