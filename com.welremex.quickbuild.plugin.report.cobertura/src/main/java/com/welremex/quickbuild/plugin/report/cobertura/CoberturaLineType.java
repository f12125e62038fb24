/*
 * Converts CoberturaLine values to and from text in one of two forms. When the pattern is XML it
 * uses XStream. Otherwise it uses a colon-separated record of start line, end line, color,
 * message, hits, detected branches and total branches. Reading also accepts four-field records,
 * whose counts migrate3To4 recovers from the message text. getDefaultValue supplies the empty
 * CoberturaLine that parsing fills in.
 */
package com.welremex.quickbuild.plugin.report.cobertura;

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
import org.apache.commons.lang.StringUtils;

public class CoberturaLineType extends BlockType {
	private static final long serialVersionUID = 1L;

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Object fromString(String text, String pattern, Locale locale) {
		// Null or empty text yields null, not a default line.
		if (com.google.common.base.Strings.isNullOrEmpty(text))
			return null;
		
		// The XML branch returns whatever XStream rebuilds, without checking that it is a
		// CoberturaLine.
		if ("XML".equalsIgnoreCase(pattern))
			return VersionedDocument.xstream.fromXML(text);
		
		
		// Any failure inside this block becomes a TypeCastException carrying the original text,
		// including fewer than four tokens or a non-numeric number.
		try {
			CSVParser parser = new CSVParser(':');

			String[] tokens = parser.parse(text);
			CoberturaLine block = getDefaultValue();
			
			block.setStartLine(Integer.valueOf(tokens[0]));
			block.setEndLine(Integer.valueOf(tokens[1]));
			block.setColor(tokens[2]);
			block.setMessage(tokens[3]);
			
			// A four-field record is the older layout, where the counts were written into the
			// message. Longer records set only the counts present and leave the rest at zero.
			if (tokens.length < 5) {
				migrate3To4(tokens[3], block);
			} 
			else {
				if (tokens.length >= 5) {
					block.setHits(Integer.valueOf(tokens[4]));
				}
				if (tokens.length >= 6) {
					block.setBranchesDetected(Integer.valueOf(tokens[5]));
				}			
				if (tokens.length >= 7) {
					block.setBranchesTotal(Integer.valueOf(tokens[6]));
				}
			}
			
			return block;
		} 
		catch (Exception e) {
			throw new TypeCastException(text, this);
		}
	}

	@Override
	public String asString(Object value, String pattern, Locale locale) {
	    Block block = typeCast(value);
	    // A value that typeCast turns into null is written as null text.
	    if (block == null)
	        return null;
	    
        if ("XML".equalsIgnoreCase(pattern))
            return VersionedDocument.xstream.toXML(block);
		
        StringWriter sw = new StringWriter();
        CSVWriter writer = new CSVWriter(sw, ':');
        try {
            List<String> fields = new ArrayList<String>();
            fields.add(String.valueOf(block.getStartLine()));
            fields.add(String.valueOf(block.getEndLine()));
            
            if (block.getColor() == null)
                fields.add("");
            else
                fields.add(block.getColor());
            
            if (block.getMessage() == null)
                fields.add("");
            else
                fields.add(block.getMessage());
            
			// Only CoberturaLine blocks get the three count fields. A plain Block is written as a
			// four-field record, which fromString reads back through migrate3To4.
			if (block instanceof CoberturaLine) {
				CoberturaLine line = (CoberturaLine)block;
				fields.add(String.valueOf(line.getHits()));
				fields.add(String.valueOf(line.getBranchesDetected()));
				fields.add(String.valueOf(line.branchesTotal));
			}			       

            writer.join(fields);
            return sw.toString();
        } 
        catch (IOException e) {
            throw ExceptionUtils.wrapAsUnchecked(e);
        } 
        finally {
            IOUtils.closeQuietly(sw);
        }
	}
	
    protected String getWriteFormat() {
    	return "XML";
    }	
    
	@Override
	public CoberturaLine getDefaultValue() {
		return new CoberturaLine();
	}	
	
	/**
	 * Recovers the counts from an old-style message such as '5 (hits) (3/4)'. The text before
	 * '(hits)' gives 5 hits, and the remainder ' (3/4)' gives 3 detected and 4 total branches.
	 */
	private void migrate3To4(String message, CoberturaLine block) {
		if (Strings.isNullOrEmpty(message))
			return;
		
		int pos = message.indexOf("(hits)");
		// When the marker is absent, or sits at position 0 with no number before it, all counts
		// stay at zero.
		if (pos <= 0)
			return;
		
		block.setHits(Integer.valueOf(message.substring(0, pos).trim()));
		message = message.substring(pos+"(hits)".length());
		
		pos = message.indexOf('(');
		// The parenthesis must come after at least one character. A remainder like '(3/4)' placed
		// directly after '(hits)' therefore sets no branch counts. A non-numeric count throws, and
		// the caller reports it as a TypeCastException.
		if (pos > 0) {
			message = message.substring(pos-1);
			String[] conditions = StringUtils.split(StringUtils.substringBetween(message, "(", ")"), "/");
			// Anything other than exactly two parts around '/' leaves the branch counts unset.
			if (conditions.length == 2) {
				block.setBranchesDetected(Integer.valueOf(conditions[0].trim()));
				block.setBranchesTotal(Integer.valueOf(conditions[1].trim()));
			}
		}
	}
}
