/*
 * Shows, as a two-column table, the artifact names and versions that the version bump step
 * recorded for the current build. onInitialize reads the serialized name-to-version map from the
 * versionbumper file in the build's publish directory. It turns each entry into an Artifact row,
 * sorts the rows by name, and hands the list to a data table whose provider serves the rows from
 * memory.
 */
package com.welremex.quickbuild.plugin.versionbumper;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.util.FileUtils;
import com.welremex.quickbuild.web.component.datatablesupport.DataProvider;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.wicket.extensions.markup.html.repeater.data.grid.ICellPopulator;
import org.apache.wicket.extensions.markup.html.repeater.data.table.AbstractColumn;
import org.apache.wicket.extensions.markup.html.repeater.data.table.DefaultDataTable;
import org.apache.wicket.extensions.markup.html.repeater.data.table.IColumn;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.markup.repeater.Item;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

@SuppressWarnings("serial")
public class ArtifactVersionPanel extends Panel {

	public ArtifactVersionPanel(String id) {
		super(id);
	}

	@Override
	protected void onInitialize() {
		super.onInitialize();
		
		final List<Artifact> versions = new ArrayList<Artifact>();
		
		// If the file is missing, the list stays empty and the table renders with no rows; the
		// cast assumes the file holds the Map<String, String> of name to version that
		// BumpVersionStep writes.
		File versionsFile = new File(Context.getBuild().getPublishDir(), "versionbumper");
		if (versionsFile.exists()) {
			for (Map.Entry<String, String> entry: ((Map<String, String>) FileUtils.readFileAsObject(versionsFile)).entrySet()) {
				Artifact version = new Artifact();
				version.setName(entry.getKey());
				version.setVersion(entry.getValue());
				versions.add(version);
			}
		}
		
		// Sorting by name gives a fixed row order, because the stored map is a HashMap with no
		// order of its own.
		Collections.sort(versions, new Comparator<Artifact>(){

			@Override
			public int compare(Artifact artifact1, Artifact artifact2) {
				return artifact1.getName().compareTo(artifact2.getName());
			}
			
		});
		
		List<IColumn<Artifact>> columns = new ArrayList<IColumn<Artifact>>();
		
		columns.add(new AbstractColumn<Artifact>(new Model<String>("Artifact")) {

			@Override
			public void populateItem(Item<ICellPopulator<Artifact>> cellItem, String componentId, IModel<Artifact> rowModel) {
				cellItem.add(new Label(componentId, rowModel.getObject().getName()));
			}
			
		});
		
		columns.add(new AbstractColumn<Artifact>(new Model<String>("Version")) {

			@Override
			public void populateItem(Item<ICellPopulator<Artifact>> cellItem, String componentId, IModel<Artifact> rowModel) {
				cellItem.add(new Label(componentId, rowModel.getObject().getVersion()));
			}
			
		});
		
		// The provider returns the whole list whatever first and count are. This works because the
		// page size passed below is Integer.MAX_VALUE, so the table asks for a single page holding
		// every row.
		add(new DefaultDataTable<Artifact>("versions", columns, new DataProvider<Artifact>(){

			@Override
			public Iterator<? extends Artifact> iterator(int first, int count) {
				return versions.iterator();
			}

			@Override
			public int size() {
				return versions.size();
			}
			
		}, Integer.MAX_VALUE));

	}
	
	/**
	 * The row bean must be Serializable because Wicket stores pages, their components and models
	 * between requests.
	 */
	private static class Artifact implements Serializable {
		private String name;
		
		private String version;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getVersion() {
			return version;
		}

		public void setVersion(String version) {
			this.version = version;
		}
		
	}

}
