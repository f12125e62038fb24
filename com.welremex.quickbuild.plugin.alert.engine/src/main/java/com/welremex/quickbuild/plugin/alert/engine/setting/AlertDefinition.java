package com.welremex.quickbuild.plugin.alert.engine.setting;

import com.google.common.base.Objects;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.model.Alert;
import com.welremex.quickbuild.plugin.alert.engine.condition.AlertCondition;
import com.welremex.quickbuild.plugin.alert.engine.nodematcher.AnyNodeMatcher;
import com.welremex.quickbuild.plugin.alert.engine.nodematcher.NodeMatcher;
import com.welremex.quickbuild.plugin.alert.engine.strategy.AlertFiringStrategy;
import com.welremex.quickbuild.plugin.alert.engine.strategy.EachStrategy;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.NotEmpty;

/**
 * An alert definition: on which nodes it applies, the condition tested against what they report,
 * and the strategy deciding when a met condition fires an alert of the given priority. The name
 * identifies the definition and is the subject of its alerts.
 */
public class AlertDefinition implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	
	private boolean enabled = true;
	
	private Alert.AlertPriority priority = Alert.AlertPriority.MEDIUM;
	
	private NodeMatcher nodeMatcher = new AnyNodeMatcher();
	
	private AlertCondition<?, ?> condition;
	
	private AlertFiringStrategy firingStrategy = new EachStrategy();

	@Editable(order=100, description="Name of this alert definition, used as subject of the alerts it fires.")
	@NotEmpty
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Editable(order=200, name="Enabled")
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Editable(order=300, description="Priority of the alerts fired by this definition.")
	@NotNull
	public Alert.AlertPriority getPriority() {
		return priority;
	}

	public void setPriority(Alert.AlertPriority priority) {
		this.priority = priority;
	}

	@Editable(order=400, name="Applies to Nodes", description="Specify the nodes this definition applies to.")
	@NotNull
	public NodeMatcher getNodeMatcher() {
		return nodeMatcher;
	}

	public void setNodeMatcher(NodeMatcher nodeMatcher) {
		this.nodeMatcher = nodeMatcher;
	}

	/**
	 * Edited by the condition editor of the plugin evaluating it, not by the bean editor.
	 */
	public AlertCondition<?, ?> getCondition() {
		return condition;
	}

	public void setCondition(AlertCondition<?, ?> condition) {
		this.condition = condition;
	}

	@Editable(order=600, name="Firing Strategy", description="Specify when an alert is fired once the condition is met.")
	@NotNull
	public AlertFiringStrategy getFiringStrategy() {
		return firingStrategy;
	}

	public void setFiringStrategy(AlertFiringStrategy firingStrategy) {
		this.firingStrategy = firingStrategy;
	}

	/**
	 * Definitions are identified by name.
	 */
	@Override
	public boolean equals(Object other) {
		if (this == other)
			return true;
		if (!(other instanceof AlertDefinition))
			return false;
		return Objects.equal(name, ((AlertDefinition) other).name);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(name);
	}

	@Override
	public String toString() {
		return name;
	}

}
