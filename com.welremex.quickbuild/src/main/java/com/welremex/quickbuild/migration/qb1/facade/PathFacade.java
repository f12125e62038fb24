package com.welremex.quickbuild.migration.qb1.facade;

import java.io.Serializable;

/**
 * A path of 1.x. The migration does not use it; the class lets backup.xml be read.
 */
public class PathFacade implements Serializable {

}
