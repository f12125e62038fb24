package com.welremex.quickbuild.plugin.report.engine.generator;

import com.welremex.quickbuild.plugin.report.engine.datastore.ReportDataSource;

import java.io.File;
import java.io.Serializable;

/**
 * Defines the source resource of report generation.
 */
public class GeneratorResource implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The reference to the data source report. It can be null.
	 */
	private ReportDataSource reportResource;
	
	/**
	 * The reference to report file. It can be null if there is no such file found.
	 */
	private File file;
	
	/**
	 * The object which is passed as source resource instead of report resource/file.
	 */
	private Object passthroughObject;
	
	/**
	 * All fields start null, so exists() is false until a file or passthrough object is set.
	 */
	public GeneratorResource(){}
	
	public GeneratorResource(ReportDataSource reportResource, File file) {
		this.reportResource = reportResource;
		this.file = file;
	}
	
	public GeneratorResource(Object passthroughObject){
		this.passthroughObject = passthroughObject;
	}

	public ReportDataSource getReportResource() {
		return reportResource;
	}
	
	public void setReportResource(ReportDataSource reportResource) {
		this.reportResource = reportResource;
	}

	public File getFile() {
		return file;
	}
	
	public void setFile(File file) {
		this.file = file;
	}
	
	/**
	 * Check if this resource exists for use or not.
	 * 
	 * @return <tt>true</tt> if it is passthrough resource or the report file exists; <tt>false</tt> otherwise.
	 *          
	 */
	public boolean exists(){
		// A report data source alone does not make the resource exist; only an existing file or a
		// passthrough object does.
		return (file != null && file.exists()) || passthroughObject != null;
	}
	
	public Object getPassthroughObject() {
		return passthroughObject;
	}

	public void setPassthroughObject(Object passthroughObject) {
		this.passthroughObject = passthroughObject;
	}

	/**
	 * Check if the file of this resource is empty or not.
	 * 
	 * @return <tt>true</tt> if there is a file without report resource and its content is empty; <tt>false</tt> otherwise. 
	 */
	public boolean isFileEmpty() {
		// Only a file-backed resource without a data source can be empty. A missing file counts as
		// not empty.
		if (file != null && reportResource == null) {
			return file.exists() && (file.length() == 0);
		}
		return false;
	}

	@Override
	public String toString() {
		// Precedence is file, then data source, then passthrough object.
		if (file != null) {
			return file.toString();
		}
		if (reportResource != null) {
			return reportResource.toString();
		}
		if (passthroughObject != null) {
			return passthroughObject.toString();
		}
		return "EMPTY RESOURCE";
	}
	
	
}
