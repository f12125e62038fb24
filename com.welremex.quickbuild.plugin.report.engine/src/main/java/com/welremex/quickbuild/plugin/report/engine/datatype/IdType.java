/*
 * Marks the LONG numeric type as an identifier type, reporting type name ID and isIdType true.
 */
package com.welremex.quickbuild.plugin.report.engine.datatype;

public class IdType extends LongType {
    private static final long serialVersionUID = 1L;

    @Override
    public String getType() {
        return "ID";
    }

    @Override
    public boolean isIdType() {
        return true;
    }
}
