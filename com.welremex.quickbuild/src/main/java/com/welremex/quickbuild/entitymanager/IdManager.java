/*
 * Reads Id records keyed by a table name, either as the whole entity or as just its Long value,
 * with DefaultIdManager as the default Guice binding.
 */
package com.welremex.quickbuild.entitymanager;

import com.google.inject.ImplementedBy;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.entitymanager.impl.DefaultIdManager;
import com.welremex.quickbuild.model.Id;

@ImplementedBy(DefaultIdManager.class)
public interface IdManager extends EntityManager<Id> {

	IdManager instance = Quickbuild.getInstance(IdManager.class);
	
	Id get(String table);
	
	Long getId(String table);
}
