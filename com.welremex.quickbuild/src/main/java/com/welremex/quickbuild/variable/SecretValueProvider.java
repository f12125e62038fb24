/*
 * A value provider that keeps one secret string in its own field, edited through a password
 * editor, and ignores the variable passed to the ValueProvider methods.
 */
package com.welremex.quickbuild.variable;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Password;
import com.welremex.quickbuild.annotation.Scriptable;

@Editable(name="Display as secret value", order=200)
public class SecretValueProvider extends ValueProvider {

    private static final long serialVersionUID = 1L;
    
    private String value;

    @Editable(name="Secret Value")
    @Scriptable
    @Password
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Returns the stored field whatever variable is given, and the setter below likewise ignores
     * its variable.
     */
    @Override
    public String getValue(Variable var) {
        return getValue();
    }

    @Override
    public void setValue(Variable var, String value) {
        setValue(value);
    }

}
