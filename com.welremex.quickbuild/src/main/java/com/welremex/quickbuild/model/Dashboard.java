/*
 * Persistent dashboard owned by one user, with a name that is unique for that owner, a primary
 * flag, a layout of columns holding serialized gadget documents, and user and group shares. A new
 * instance starts with two columns of width 50. useLayout reshapes the columns to a list of widths
 * and moves the gadgets of dropped columns into the first column. getDefault builds an unsaved
 * single-column dashboard showing the configuration tree, and getGadget rebuilds the gadget stored
 * at a column and row position. isEditable and the shared-user and shared-group lookups depend on
 * the current user from Context and on CacheManager, not on the fields of this object.
 */
package com.welremex.quickbuild.model;

import com.welremex.quickbuild.CacheManager;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Multiline;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.extensionpoint.support.Gadget;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.web.gadget.ConfigurationTreeGadget;
import com.welremex.quickbuild.web.page.dashboard.GadgetPosition;
import com.welremex.quickbuild.web.page.dashboard.LayoutColumn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.ForeignKey;
import org.hibernate.annotations.Index;
import org.hibernate.validator.constraints.NotEmpty;

@Entity
@ScriptApi
@Table(uniqueConstraints=@UniqueConstraint(columnNames={"user", "name"}))
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Dashboard extends AbstractEntity {

	private static final long serialVersionUID = 1L;

	// Loaded eagerly with a separate select, so the owner is available whenever the dashboard is
	// read.
	@ManyToOne(fetch=FetchType.EAGER)
	@Fetch(FetchMode.SELECT)
	@JoinColumn(nullable=false)
	@ForeignKey(name="FK_DASH_USER")
	@Index(name="IFK_DASH_USER")
	private User user;
	
	@Column(nullable=false)
	private String name;
	
	@Column(length=2048)
	private String description;
	
	private boolean primary;

	// The whole layout is stored as one LOB. Each LayoutColumn holds a width and its gadgets as
	// versioned documents, in display order.
	@Lob
	@Column(length=65535)
	private ArrayList<LayoutColumn> columns;
	
	@OneToMany(mappedBy="dashboard")
	private Collection<GroupShare> groupShares;
	
	@OneToMany(mappedBy="dashboard")
	private Collection<UserShare> userShares;
	
	// Starts with two columns of width 50 each; getDefault clears these before building its own
	// layout.
	public Dashboard() {
		columns = new ArrayList<>();
		LayoutColumn column = new LayoutColumn();
		column.setWidth(50);
		columns.add(column);
		
		column = new LayoutColumn();
		column.setWidth(50);
		columns.add(column);
	}

	@ScriptApi
	@Editable(name="Owner")
	@NotNull
	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}
	
	@ScriptApi
	@NotEmpty
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Editable
	@Multiline
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Editable(description="If checked, this dashboard will be used as primary dashboard if " 
			+ "multiple dashboards are applicable for a new user")
	public boolean isPrimary() {
		return primary;
	}

	public void setPrimary(boolean primary) {
		this.primary = primary;
	}

	public ArrayList<LayoutColumn> getColumns() {
		return columns;
	}

	public void setColumns(ArrayList<LayoutColumn> columns) {
		this.columns = columns;
	}
	
	// Never returns null. A missing collection is replaced by an empty list stored on this
	// instance, so later additions are kept.
	public Collection<GroupShare> getGroupShares() {
		if (groupShares == null)
			groupShares = new ArrayList<>();
		return groupShares;
	}

	public void setGroupShares(Collection<GroupShare> shares) {
		this.groupShares = shares;
	}

	public Collection<UserShare> getUserShares() {
		if (userShares == null)
			userShares = new ArrayList<>();
		return userShares;
	}

	public void setUserShares(Collection<UserShare> shares) {
		this.userShares = shares;
	}

	// Each entry of layout is the width of one column. Only surplus columns are removed and only
	// missing ones are created; existing columns keep their gadgets. Example: with 3 columns and
	// layout [60,40], the widths become 60 and 40, and the third column's gadgets move to column 0
	// before that column is removed. With 2 columns and [30,30,40], a third column of width 40 is
	// added.
	public void useLayout(List<Integer> layout) {
		int columnCount = columns.size();
		
		if (layout.size() < columnCount) {
			for (int i=0; i<layout.size(); i++) 
				columns.get(i).setWidth(layout.get(i));
			
			for (int i=0; i<columnCount-layout.size(); i++) {
				// The index is always layout.size(), because each removal shifts the later columns
				// down into that slot.
				LayoutColumn columnToDelete = columns.get(layout.size());
				// Gadgets from a removed column are appended to the first column, so they are kept
				// rather than lost.
				columns.get(0).getGadgetDOMs().addAll(columnToDelete.getGadgetDOMs());
				columns.remove(layout.size());
			}
		} else if (layout.size() > columnCount) {
			for (int i=0; i<columnCount; i++) 
				columns.get(i).setWidth(layout.get(i));
			
			for (int i=0; i<layout.size()-columnCount; i++) {
				LayoutColumn column = new LayoutColumn();
				column.setWidth(layout.get(columnCount+i));
				columns.add(column);
			}
		} else {
			for (int i=0; i<columnCount; i++) 
				columns.get(i).setWidth(layout.get(i));
		}
	}

	// Builds a dashboard in memory and does not save it; the current user is set as owner. The
	// root configuration is loaded through ConfigurationManager to get the path used as the tree
	// root.
	public static Dashboard getDefault() {
		Dashboard dashboard = new Dashboard();
		dashboard.setUser(Context.getUser());
		dashboard.setName("Default");
		dashboard.setDescription("System default dashboard");
		dashboard.getColumns().clear();
		LayoutColumn column = new LayoutColumn();
		column.setWidth(100);
		ConfigurationTreeGadget gadget = new ConfigurationTreeGadget();
		gadget.setDisplayHistoryCount(true);
		gadget.setDisplayRequestCount(true);
		gadget.setDisplayTreeRoot(true);
		gadget.setTreeRoot(ConfigurationManager.instance.load(Configuration.ROOT_ID).getPathName());
		gadget.setTitle("All Configurations");
		// The gadget is stored in its document form, the same form that getGadget reads back
		// through Gadget.fromDOM.
		column.getGadgetDOMs().add(VersionedDocument.fromBean(gadget));
		dashboard.getColumns().add(column);
		return dashboard;
	}
	
	// Returns null when either index is beyond the end. A negative index reaches List.get, which
	// throws. Gadget.fromDOM is called again on each lookup.
	public Gadget getGadget(GadgetPosition position) {
		if (position.getColumnIndex() < columns.size()) {
			LayoutColumn column = columns.get(position.getColumnIndex());
			if (position.getRowIndex() < column.getGadgetDOMs().size())
				return Gadget.fromDOM(column.getGadgetDOMs().get(position.getRowIndex()));
			else
				return null;
		} else {
			return null;
		}
	}

	public boolean isEditable() {
		User user = Context.getUser();
		// The owner or an admin may edit. If there is no current user, the owner check is skipped
		// and only SecurityHelper.isAdmin(null) decides.
		return (user != null && getUser().equals(user)) || SecurityHelper.isAdmin(user);
	}
	
	public List<String> getSharedUsers() {
		// Reads share data from CacheManager by this dashboard's id, not from the userShares or
		// groupShares collections.
		return CacheManager.instance.getUsersSharedWithDashboard(getId());
	}
	
	public List<String> getSharedGroups() {
		return CacheManager.instance.getGroupsSharedWithDashboard(getId());
	}
}
