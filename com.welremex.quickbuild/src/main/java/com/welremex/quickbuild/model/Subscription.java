/*
 * Persists a user's subscription to build notifications for a configuration, and optionally for
 * its descendants. A Condition decides which builds qualify, a flag can limit notices to builds
 * the user committed to, and a channel name picks the notifier. getAvailableNotifiers supplies the
 * channel names offered in the editor.
 */
package com.welremex.quickbuild.model;

import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.annotation.ChoiceProvider;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.extensionpoint.Notifier;
import com.welremex.quickbuild.pluginsupport.PluginManager;
import com.welremex.quickbuild.stepsupport.Step;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.ForeignKey;
import org.hibernate.annotations.Index;

@Entity
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Subscription extends AbstractEntity {

	private static final long serialVersionUID = 1L;

	@ManyToOne(fetch=FetchType.EAGER)
	@Fetch(FetchMode.SELECT)
	@JoinColumn(nullable=false)
	@ForeignKey(name="FK_SUBSCRI_CONF")
	@Index(name="IFK_SUBSCRI_CONF")
	private Configuration configuration;
	
	@ManyToOne(fetch=FetchType.EAGER)
	@Fetch(FetchMode.SELECT)
	@JoinColumn(nullable=false)
	@ForeignKey(name="FK_SUBSCRI_USER")
	@Index(name="IFK_SUBSCRI_USER")
	private User user;
	
	/**
	 * When true, the subscription also covers descendent configurations, not just the selected
	 * one.
	 */
	private boolean subscribeDescendents;
	
	/**
	 * Stored without an Enumerated annotation, so JPA saves the ordinal. Reordering or inserting
	 * constants in Condition would change what stored rows mean.
	 */
	@Column(nullable=false)
	private Condition condition;
	
	/**
	 * When true, the condition alone is not enough; the user must also be a committer of the
	 * build.
	 */
	private boolean commitOnly;
	
	@Column(nullable=false)
	private String notifier;

	@Editable(order = 100)
	@NotNull
	@ScriptApi
	public Configuration getConfiguration() {
		return configuration;
	}

	public void setConfiguration(Configuration configuration) {
		this.configuration = configuration;
	}

	@ScriptApi
	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	@Editable(order = 200, name="Descendents", description = "If checked, All descendent configurations will also be subscribed.")
	public boolean isSubscribeDescendents() {
		return subscribeDescendents;
	}

	public void setSubscribeDescendents(boolean subscribeDescendents) {
		this.subscribeDescendents = subscribeDescendents;
	}

	@Editable(order = 300, name = "Condition", description = "Select a notify condition. Build notification will be "
			+ "sent if selected condition is satisfied.")
	@NotNull
	public Condition getCondition() {
		return condition;
	}

	public void setCondition(Condition condition) {
		this.condition = condition;
	}

	@Editable(order = 350, name="Committed", description = "If this option is checked, notification will only be sent "
			+ "when the notify condition is satisfied and you are one of the committer of the build.")
	public boolean isCommitOnly() {
		return commitOnly;
	}

	public void setCommitOnly(boolean commitOnly) {
		this.commitOnly = commitOnly;
	}

	@Editable(order = 400, name = "Notify Through", description = "Select one or more notifiers through which the build "
			+ "notification will be sent if notify conditions are satisfied.")
	@ChoiceProvider("getAvailableNotifiers")
	@NotNull
	public String getNotifier() {
		return notifier;
	}

	public void setNotifier(String notifier) {
		this.notifier = notifier;
	}
	
	@SuppressWarnings("unused")
	private static List<String> getAvailableNotifiers() {
		List<String> notifiers = new ArrayList<>();
		for (Notifier notifier: Quickbuild.getInstance(PluginManager.class).getExtensions(Notifier.class))
			notifiers.addAll(notifier.getChannelNames());
		return notifiers;
	}
	
	/**
	 * Each constant implements isSatisfied to test one finished build.
	 */
	public enum Condition {
		BUILD_SUCCESSFUL {
			@Override
			public boolean isSatisfied(Build build) {
				// A recommended build also counts as successful.
				return build.isSuccessful() || build.isRecommended();
			}
		}, 
		BUILD_FAILED {
			@Override
			public boolean isSatisfied(Build build) {
				// Cancelled and timed-out builds count as failures as well.
				return build.isFailed() || build.isCancelled() || build.isTimeout();
			}
		}, 
		BUILD_FIXED {
			@Override
			public boolean isSatisfied(Build build) {
				return build.isFixed();
			}
		}, 
		BUILD_BROKEN {
			@Override
			public boolean isSatisfied(Build build) {
				return build.isBroken();
			}
		}, 
		HAVE_FAILED_STEPS {
			@Override
			public boolean isSatisfied(Build build) {
				// Returns true at the first failed step; a build with no steps gives false.
				for (Step step: build.getSteps()) {
					if (step.isFailed())
						return true;
				}
				return false;
			}
		}, 
		ALWAYS {
			@Override
			public boolean isSatisfied(Build build) {
				return true;
			}
		}, 
		NEVER {
			@Override
			public boolean isSatisfied(Build build) {
				return false;
			}
		};
		
		
		/**
		 * Every constant must override this; ALWAYS and NEVER ignore the build entirely.
		 */
		public abstract boolean isSatisfied(Build build);
	}
	
}
