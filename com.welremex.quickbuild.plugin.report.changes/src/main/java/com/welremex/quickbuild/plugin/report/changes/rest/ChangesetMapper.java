/*
 * Turns a result set of changeset rows joined with modification columns into a list of
 * RawChangeset objects. Rows that share a build, repository and change id merge into one
 * changeset, whose modifications collect the file entries of those rows. Repository types come
 * from the map given at construction, keyed by repository name.
 */
package com.welremex.quickbuild.plugin.report.changes.rest;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.welremex.quickbuild.repositorysupport.Modification;
import com.welremex.quickbuild.repositorysupport.Repository;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbutils.ResultSetHandler;

public class ChangesetMapper implements ResultSetHandler<List<RawChangeset>>{

	/**
	 * Accumulates across calls to handle on the same instance, since it is a field that is never
	 * cleared.
	 */
	private final List<RawChangeset> changesets = Lists.newArrayList();
	
	private final Map<String, Repository<?>> repositories;
	
	public ChangesetMapper(Map<String, Repository<?>> repositories) {
		this.repositories = repositories;
	}
	
	@Override
	public List<RawChangeset> handle(ResultSet rs) throws SQLException {
		Map<String, Integer> indexes = Maps.newHashMap();
		
		while (rs.next()) {
			Long buildId = rs.getLong("changesets.buildId");
			String repoName = rs.getString("changesets.repository");
			String changeId = rs.getString("changesets.changeId");
			// For example, build 7, repository main and change 1234 give the key 7:main:1234;
			// rs.getLong yields 0 for a NULL build id.
			String key = buildId + ":" + repoName + ":" + changeId;
			
			RawChangeset change;
			if (indexes.containsKey(key)) {
				change = changesets.get(indexes.get(key));
			} else {
				change = new RawChangeset(repoName);
				change.setBuildId(buildId);
				change.setId(changeId);
				change.setAdditional(rs.getString("changesets.additional"));
				change.setComment(rs.getString("changesets.comment"));
				Timestamp ts = rs.getTimestamp("changesets.commitDate");
				if (ts != null) {
					change.setDate(new Date(ts.getTime()));
				}
				change.setUser(rs.getString("changesets.committer"));
				if (repositories.containsKey(repoName)) {
					change.setRepositoryType(repositories.get(repoName).getType());
				}
				// Records the position before adding, so the index points at this changeset in the
				// list.
				indexes.put(key, changesets.size());
				changesets.add(change);
			}
			
			String fileName = rs.getString("modifications.fileName");
			// A row without a file name still yields its changeset but adds no modification.
			if (!Strings.isNullOrEmpty(fileName)) {
				RawModification modification = new RawModification();
				String action = rs.getString("modifications.action");
				if (!Strings.isNullOrEmpty(action)) {
					// valueOf throws IllegalArgumentException when the stored text names no Action
					// constant.
					modification.setAction(Modification.Action.valueOf(action));
				}
				// Each modification copies the additional text of its changeset, taken from the
				// first row seen for that key.
				modification.setAdditional(change.getAdditional());
				modification.setEdition(rs.getString("modifications.edition"));				
				modification.setPath(fileName);
				
				String pathType = rs.getString("modifications.pathType");
				if (!Strings.isNullOrEmpty(pathType)) {
					modification.setPathType(Modification.PathType.valueOf(pathType));
				}

				String previous = rs.getString("modifications.previousEdition");
				if (!Strings.isNullOrEmpty(previous)) {
					modification.setPreviousEdition(previous);
				}
				change.getModifications().add(modification);
			}
		}
		return changesets;
	}

}
