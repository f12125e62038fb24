package com.welremex.quickbuild.migration.qb1.facade;

import java.io.Serializable;

/**
 * A 1.x id sequence. The migration does not use it; the class lets backup.xml be read.
 */
public class SequenceFacade implements Serializable {

}
