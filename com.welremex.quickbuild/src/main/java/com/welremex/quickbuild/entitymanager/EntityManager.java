package com.welremex.quickbuild.entitymanager;

import com.welremex.quickbuild.SearchCriteria;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.model.AbstractEntity;

import java.util.List;

import org.hibernate.criterion.Order;

/**
 * Base operations shared by all entity managers. load throws when nothing is found, while get
 * returns null.
 */
public interface EntityManager<T extends AbstractEntity> {
	
	void delete(T entity);
	
	/**
	 * Load entity for specified id. 
	 * 
	 * @param id
	 * 			id of the entity
	 * @return
	 * 			entity for specified id, exception will be thrown if not found
	 */
	@ScriptApi("Load entity by identifier. Exception will be thrown if not found.")
	T load(Long id);
	
	/**
	 * Get entity for specified id. 
	 * 
	 * @param id
	 * 			id of the entity
	 * @return
	 * 			entity for specified id, <b>null</b> will be returned when no such entity found.
	 */
	@ScriptApi("Get entity by identifier. Null will be returned if not found.")
	T get(Long id);
	
	void save(T entity);
	
	/**
	 * Counts only entities matching the criteria; the no-argument form counts all.
	 */
	int count(SearchCriteria criteria);

	int count();
	
	/**
	 * Pages through matches, starting at firstResult and returning at most maxResults entities.
	 */
	List<T> search(SearchCriteria criteria, int firstResult, int maxResults);
	
	/**
	 * Uses the same paging as search but returns ids only.
	 */
	List<Long> searchIds(SearchCriteria criteria, int firstResult, int maxResults);
	
	/**
	 * The sort is given as a Hibernate Order.
	 */
	List<T> getAll(Order order);
	
	List<T> getAll();

}
