/*
 * Base type for configuration-level aggregations. It holds the editable settings (name,
 * description, enabled flag, tree-build matcher and inheritability) and an abstract aggregate step
 * that each subclass implements. The editor finds concrete subclasses through getImplementations,
 * which gathers the classes contributed by AggregationSupport plugin extensions. fromDOM rebuilds
 * an instance from a versioned document and saves the bean again if migration ran. Outside the
 * backend, a failed load returns a FailsafeAggregation that carries the error text. migrate1 runs
 * reflectively during migration and writes inheritable as true into the document.
 */
package com.welremex.quickbuild.aggregationsupport;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ImplementationProvider;
import com.welremex.quickbuild.annotation.Multiline;
import com.welremex.quickbuild.annotation.Name;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.entitymanager.ConfigurationManager;
import com.welremex.quickbuild.extensionpoint.AggregationSupport;
import com.welremex.quickbuild.extensionpoint.support.TypeInstance;
import com.welremex.quickbuild.migration.MigrationListener;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.pluginsupport.PluginManager;
import com.welremex.quickbuild.setting.configuration.aggregation.AllChildrenMatcher;
import com.welremex.quickbuild.setting.configuration.aggregation.BuildMatcher;
import com.welremex.quickbuild.util.ExceptionUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Stack;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.NotEmpty;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The method named here must match getImplementations; renaming only one of them breaks the lookup
 * of implementations.
 */
@ImplementationProvider(method="getImplementations")
public abstract class Aggregation extends TypeInstance {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = LoggerFactory.getLogger(Aggregation.class);
	
	private String name;
	
	private String description;
	
	/**
	 * New aggregations start enabled, and the same applies to inheritable below.
	 */
	private boolean enabled = true;
	
	private BuildMatcher buildMatcher;
	
	private boolean inheritable = true;
	
	public Aggregation() {
		// Gives the @NotNull matcher a value from construction, so a fresh instance already passes
		// that constraint.
		buildMatcher = new AllChildrenMatcher();
	}
	
	@Editable(order=10, description="Specify name of the aggregation.")
	@Name
	@NotEmpty
	@ScriptApi("Get name of the aggregation.")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Editable(order=20, description="Specify description of the aggregation.")
	@Multiline
	@Scriptable
	@ScriptApi("Get description of the aggregation.")
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Editable(order=25, description="Whether or not enable this aggregation.")
	public boolean isEnabled() {
		return enabled;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	@Editable(name="Tree Builds to be Aggregated", order=30, 
			description="Specify tree builds to be aggregated. Tree builds include builds" +
					" in current and all descent configurations.")
	@NotNull
	public BuildMatcher getBuildMatcher() {
		return buildMatcher;
	}

	public void setBuildMatcher(BuildMatcher buildMatcher) {
		this.buildMatcher = buildMatcher;
	}

	@Editable(order=40, description="Whether or not this aggregation can be inherited by child configurations.")
	public boolean isInheritable() {
		return inheritable;
	}

	public void setInheritable(boolean inheritable) {
		this.inheritable = inheritable;
	}

	@SuppressWarnings("unchecked")
	private static Collection<Class<?>> getImplementations() {
		Collection<Class<?>> implementations = new HashSet<Class<?>>();
		// The HashSet merges classes that several extensions report more than once, and extensions
		// returning null are skipped. With no extensions the result is empty.
		for (AggregationSupport each: 
			Quickbuild.getInstance(PluginManager.class).getExtensions(AggregationSupport.class)) {
			Class<? extends Aggregation> aggregationClass = each.getAggregationClass();
			if (aggregationClass != null)
				implementations.add(aggregationClass);
		}
		
		return implementations;
	}
	
	public static Aggregation fromDOM(final Configuration configuration, VersionedDocument dom) {
		try {
			return (Aggregation) dom.toBean(new MigrationListener() {

				@Override
				public void afterMigration(Object bean) {
					Aggregation aggregation = (Aggregation) bean;
					// Saves the migrated bean under the owning configuration's id, so the
					// configuration passed to fromDOM must not be null.
					Quickbuild.getInstance(ConfigurationManager.class).saveAggregation(configuration.getId(), aggregation);
				}

			});
		} catch (Exception e) {
			// On the backend the failure is rethrown unchecked. Elsewhere it is logged and a
			// placeholder keeps the entry loadable.
			if (Context.isBackend())
				throw ExceptionUtils.wrapAsUnchecked(e);
			logger.error("Error constructing aggregation from DOM.", e);
			Aggregation aggregation = new FailsafeAggregation();
			aggregation.setName(dom.getValue("name"));
			// A failed load yields a description such as "IllegalStateException:bad value", which
			// FailsafeAggregation later reports when asked to aggregate.
			aggregation.setDescription(e.getClass().getSimpleName() + ":" + e.getMessage());
			return aggregation;
		}
	}
	
	public abstract void aggregate(Configuration configuration, Build build);

	// Invoked reflectively during DOM migration.
	@SuppressWarnings("unused")
	private void migrate1(VersionedDocument dom, Stack<Integer> versions) {
		// Appends an inheritable element set to true, so migrated documents load with inheritance
		// on.
		dom.getRootElement().addElement("inheritable").setText("true");
	}	
	
}
