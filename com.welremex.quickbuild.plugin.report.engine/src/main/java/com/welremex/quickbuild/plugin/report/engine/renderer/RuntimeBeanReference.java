package com.welremex.quickbuild.plugin.report.engine.renderer;

import java.io.Serializable;

/**
 * Represents a runtime reference to some Java bean by using its reference id.
 */
public class RuntimeBeanReference implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String refId;

    private final boolean toParent;

    /**
     * Mutable and excluded from equals and hashCode, so references with the same id and scope are
     * equal whatever their source.
     */
    private Object source;


    /**
     * Create a new RuntimeBeanReference to the given bean name, specifying whether the parent scope should be used.
     * @param beanName name of the target bean
     * @param toParent whether the reference points to the parent
     */
    public RuntimeBeanReference(String beanName, boolean toParent) {
        this.refId = beanName;
        this.toParent = toParent;
    }


    /**
     * The refId of this runtime reference
     * 
     * @return reference id
     */
    public String getRefId() {
        return refId;
    }

    /**
     * To parent
     * 
     * @return whether the reference points to the parent
     */
    public boolean isToParent() {
        return toParent;
    }

    /**
     * The source object of this runtime reference.
     * 
     * @param source
     */
    public void setSource(Object source) {
        this.source = source;
    }

    /**
     * The source object of this runtime reference.
     * 
     * @return source object
     */
    public Object getSource() {
        return source;
    }

    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (!(other instanceof RuntimeBeanReference))
            return false;

        RuntimeBeanReference that = (RuntimeBeanReference) other;

        // Equality uses only refId and toParent.
        return (refId.equals(that.refId) && toParent == that.toParent);
    }


    public int hashCode() {
        int result;
        result = refId.hashCode();
        // The refId hash is multiplied by 29, and 1 is added when toParent is true. For example, a
        // refId hash of 10 gives 290 or 291.
        result = 29 * result + (toParent ? 1 : 0);
        return result;
    }

    public String toString() {
        // A refId of "x" prints as "<x>". The scope and source are not shown.
        return new StringBuilder().append('<').append(getRefId())
                .append('>').toString();
    }
}
