/*
 * Formats and parses double ratios as percentages for the PERCENT data type, reusing DoubleType
 * for everything it does not override. Its default pattern "0.00%" renders 0.25 as 25.00% through
 * the Commons Validator percent routines.
 */
package com.welremex.quickbuild.plugin.report.engine.datatype;

import com.google.common.base.Strings;

import java.math.BigDecimal;
import java.util.Locale;

import org.apache.commons.validator.routines.PercentValidator;

public class PercentType extends DoubleType {
    private static final long serialVersionUID = 1L;

    @Override
    public String asString(Object value, String pattern, Locale locale) {
        Double d = typeCast(value);
        // Infinite and NaN ratios have no percent form here and come out as null.
        if (d == null || d.isInfinite() || d.isNaN()) {
            return null;
        } else if (Strings.isNullOrEmpty(pattern)) {
            return d.toString();
        } else {
            return PercentValidator.getInstance().format(d, pattern, locale);
        }
    }

    @Override
    public Object fromString(String text, String pattern, Locale locale) {
        if (Strings.isNullOrEmpty(text)) {
            return null;
        } else {
            if (Strings.isNullOrEmpty(pattern)) {
                try {
                    // Without a pattern, plain numbers such as "0.25" are taken as ratios. Text
                    // like "25%" fails here and falls through to the percent validator, which
                    // gives 0.25.
                    return Double.valueOf(text);
                } catch (NumberFormatException ignored) {
                }
            }

            BigDecimal d = PercentValidator.getInstance().validate(text, pattern, locale);
            if (d == null) {
                return null;
            }
            return d.doubleValue();
        }
    }

    @Override
    public String getDefaultPattern() {
        return "0.00%";
    }

    @Override
    public String getType() {
        return "PERCENT";
    }
}
