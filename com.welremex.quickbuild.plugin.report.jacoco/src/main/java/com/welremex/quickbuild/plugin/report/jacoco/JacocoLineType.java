/*
 * Converts JacocoLine blocks to and from text in two formats. When the format is "XML" (any case)
 * it uses XStream; otherwise it uses a colon-separated record. fromString reads the record's
 * fields in the same order that asString writes them, so the two methods must change together.
 * Stored values default to XML through getWriteFormat, and getDefaultValue supplies the empty
 * JacocoLine that parsing fills in.
 */
package com.welremex.quickbuild.plugin.report.jacoco;

import com.google.common.base.Strings;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.plugin.report.engine.datatype.BlockType;
import com.welremex.quickbuild.plugin.report.engine.exception.TypeCastException;
import com.welremex.quickbuild.plugin.report.engine.util.csv.CSVParser;
import com.welremex.quickbuild.plugin.report.engine.util.csv.CSVWriter;
import com.welremex.quickbuild.util.ExceptionUtils;
import com.welremex.quickbuild.web.page.source.Block;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

public class JacocoLineType extends BlockType {
    private static final long serialVersionUID = 1L;

    @Override
    public String getType() {
        return getClass().getName();
    }

    @Override
    public Object fromString(String value, String format, Locale locale) {
        // Null or empty input yields null rather than a default block.
        if (Strings.isNullOrEmpty(value))
            return null;

        if ("XML".equalsIgnoreCase(format)) {
            return VersionedDocument.xstream.fromXML(value);
        } else {

            try {
                CSVParser parser = new CSVParser(':');
                String[] fields = parser.parse(value);
                int start = 0;
                JacocoLine block = getDefaultValue();

                block.setStartLine(Integer.valueOf(fields[start++]));
                block.setEndLine(Integer.valueOf(fields[start++]));
                block.setColor(fields[start++]);
                block.setMessage(fields[start++]);
                block.setInstructionsTotal(Integer.valueOf(fields[start++]));
                block.setInstructionsCovered(Integer.valueOf(fields[start++]));
                block.setBranchesTotal(Integer.valueOf(fields[start++]));
                block.setBranchesCovered(Integer.valueOf(fields[start++]));

                return block;
            } catch (Exception e) {
                throw new TypeCastException(value, this);
            }
        }
    }

    @Override
    public String asString(Object value, String format, Locale locale) {
        Block block = typeCast(value);

        if (block == null)
            return null;
        if ("XML".equalsIgnoreCase(format)) {
            return VersionedDocument.xstream.toXML(block);
        } else {
            StringWriter sw = new StringWriter();
            CSVWriter writer = new CSVWriter(sw, ':');
            try {

                List<String> fields = new ArrayList<>();
                fields.add(String.valueOf(block.getStartLine()));
                fields.add(String.valueOf(block.getEndLine()));
                // A null color or message is written as an empty field, so every later field stays
                // at the position fromString expects.
                if (block.getColor() == null) {
                    fields.add("");
                } else {
                    fields.add(block.getColor());
                }
                if (block.getMessage() == null) {
                    fields.add("");
                } else {
                    fields.add(block.getMessage());
                }

                // The four counter fields are appended only for a JacocoLine; any other Block
                // produces just the first four fields.
                if (block instanceof JacocoLine) {
                    JacocoLine line = (JacocoLine) block;
                    fields.add(String.valueOf(line.getInstructionsTotal()));
                    fields.add(String.valueOf(line.getInstructionsCovered()));
                    fields.add(String.valueOf(line.getBranchesTotal()));
                    fields.add(String.valueOf(line.getBranchesCovered()));
                }

                writer.join(fields);

                return sw.toString();
            } catch (IOException e) {
                // IOException from the CSV writer is rethrown unchecked, so callers see no checked
                // exception.
                throw ExceptionUtils.wrapAsUnchecked(e);
            } finally {
                IOUtils.closeQuietly(sw);
            }
        }
    }

    @Override
    protected String getWriteFormat() {
        return "XML";
    }

    @Override
    public JacocoLine getDefaultValue() {
        return new JacocoLine();
    }
}
