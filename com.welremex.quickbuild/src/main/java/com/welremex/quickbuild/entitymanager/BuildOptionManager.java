/*
 * Manages BuildOption entities, bound by Guice to DefaultBuildOptionManager and shared as one
 * instance, and adds a lookup of the build option stored for a given user and configuration pair.
 */
package com.welremex.quickbuild.entitymanager;

import com.google.inject.ImplementedBy;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.entitymanager.impl.DefaultBuildOptionManager;
import com.welremex.quickbuild.model.BuildOption;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.model.User;

@ImplementedBy(DefaultBuildOptionManager.class)
public interface BuildOptionManager extends EntityManager<BuildOption> {

	BuildOptionManager instance = Quickbuild.getInstance(BuildOptionManager.class);

	BuildOption get(User user, Configuration configuration);

}
