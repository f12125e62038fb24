/*
 * Processes one Cobertura XML coverage file per generator resource. It reads the source
 * directories listed in the file into the shared generator context, then has CoberturaParser fill
 * package, class and method reports from the root element. All three reports are then saved into
 * the context's working directory.
 */
package com.welremex.quickbuild.plugin.report.cobertura;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.plugin.report.cobertura.parser.CoberturaParser;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataReport;
import com.welremex.quickbuild.plugin.report.engine.datareport.DataRow;
import com.welremex.quickbuild.plugin.report.engine.datastore.MergeFunction;
import com.welremex.quickbuild.plugin.report.engine.datastore.duplicate.AlwaysNewValue;
import com.welremex.quickbuild.plugin.report.engine.generator.GeneratorResource;
import com.welremex.quickbuild.plugin.report.engine.generator.xpath.XPathProcessor;
import com.welremex.quickbuild.plugin.report.engine.metadata.ReportCategory;
import com.welremex.quickbuild.plugin.report.engine.util.XMLHelper;

import java.io.File;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

public class CoberturaProcessor extends XPathProcessor {
    private static final long serialVersionUID = 1L;
    /**
     * Context key under which processResource puts the List<String> of source paths read from the
     * file.
     */
    public static final String SOURCE_PATHS = "cobertura.sourcepaths";
    
    public CoberturaProcessor(ReportCategory category) {
        super(category);
    }

    protected void processResource(GeneratorResource resource) {
        File inputFile = resource.getFile();
        // A missing file is skipped without error, leaving the context and the reports untouched.
        if (!inputFile.exists())
            return;

        Document doc = XMLHelper.readXML(inputFile);
        Element root = doc.getRootElement();
        List<String> sources = Lists.newArrayList();
        // The absolute XPath matches only source elements under coverage/sources. A file with two
        // such elements gives a two-entry list of trimmed texts.
        List<Element> nodes = (List<Element>) (List<?>) root.selectNodes("/coverage/sources/source");
        for (Element each : nodes) 
        {
            sources.add(each.getTextTrim());
        }
        
        getContext().put(SOURCE_PATHS, sources);
        
        ReportCategory category = getCategory();
        // Three empty reports are created here and filled by CoberturaParser.parse before any of
        // them is saved.
        DataReport packages = category.createReport("packages");
        DataReport classes = category.createReport("classes");
        DataReport methods = category.createReport("methods");
        
        CoberturaParser.parse(root, packages, classes, methods);
        
        File dbDir = getContext().getWorkingDir(); 
        // The packages and classes saves share one AlwaysNewValue merge function, while the
        // methods report is saved with a null merge function.
        MergeFunction<DataRow> instance = new AlwaysNewValue();
        category.saveReport(dbDir, packages, instance);
        category.saveReport(dbDir, classes, instance);
        category.saveReport(dbDir, methods, null);
    }
}
