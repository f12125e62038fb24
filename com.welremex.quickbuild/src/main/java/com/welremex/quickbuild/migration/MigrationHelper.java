package com.welremex.quickbuild.migration;

import com.welremex.quickbuild.util.ExceptionUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Runs versioned migrations. A migrator class declares private methods <tt>migrateN(context,
 * Stack&lt;Integer&gt; versions)</tt>, N counting up from 1; the version of a class is its highest N.
 * A version string holds one number per class level, from the topmost superclass (below Object)
 * down to the class itself, for example "0.15.8" for a step class whose superclasses have 0 and
 * 15 migrations. Migration walks from the class itself up: each level pops its own number from
 * the stack and runs its migrations above that number, and may push or pop the numbers of the
 * levels above it (for example when a superclass was introduced or removed). An empty stack means
 * the remaining levels were not recorded and are taken as current.
 */
public class MigrationHelper {

	private static final Pattern MIGRATE_METHOD_PATTERN = Pattern.compile("migrate(\\d+)");
	
	/**
	 * Current version of the migrator class, one number per class level, base class first.
	 */
	public static String getVersion(Class<?> migratorClass) {
		List<String> versions = new ArrayList<>();
		for (Class<?> levelClass: getLevels(migratorClass)) {
			TreeMap<Integer, Method> migrateMethods = getMigrateMethods(levelClass);
			versions.add(0, String.valueOf(migrateMethods.isEmpty()? 0: migrateMethods.lastKey()));
		}
		return StringUtils.join(versions, ".");
	}
	
	/**
	 * Migrates from the given version to the current version of the migrator class. The migrate
	 * methods are called on a new instance of the migrator class (created without running a
	 * constructor) with the context and the version stack.
	 * 
	 * @return
	 * 			true if at least one migrate method ran
	 */
	public static boolean migrate(String fromVersion, Class<?> migratorClass, Object context) {
		Object migrator = null;
		Stack<Integer> versions = parseVersion(fromVersion);
		boolean migrated = false;
		for (Class<?> levelClass: getLevels(migratorClass)) {
			if (versions.empty())
				break;
			int version = versions.pop();
			TreeMap<Integer, Method> migrateMethods = getMigrateMethods(levelClass);
			int currentVersion = migrateMethods.isEmpty()? 0: migrateMethods.lastKey();
			if (version > currentVersion) {
				throw new IllegalStateException("Version " + version + " of class '" + levelClass.getName() 
						+ "' in data version '" + fromVersion + "' is newer than the application's version " + currentVersion + ".");
			}
			for (int i=version+1; i<=currentVersion; i++) {
				Method method = migrateMethods.get(i);
				if (method == null) {
					throw new IllegalStateException("Method 'migrate" + i + "' is missing in class '" 
							+ levelClass.getName() + "'.");
				}
				if (migrator == null && !Modifier.isStatic(method.getModifiers()))
					migrator = VersionedDocument.xstream.getReflectionProvider().newInstance(migratorClass);
				method.setAccessible(true);
				try {
					method.invoke(Modifier.isStatic(method.getModifiers())? null: migrator, context, versions);
				} catch (InvocationTargetException e) {
					throw ExceptionUtils.wrapAsUnchecked(e.getTargetException());
				} catch (IllegalAccessException e) {
					throw ExceptionUtils.wrapAsUnchecked(e);
				}
				migrated = true;
			}
		}
		return migrated;
	}
	
	/**
	 * The class itself first, then its superclasses up to but excluding Object.
	 */
	private static List<Class<?>> getLevels(Class<?> migratorClass) {
		List<Class<?>> levels = new ArrayList<>();
		for (Class<?> levelClass = migratorClass; levelClass != null && levelClass != Object.class; 
				levelClass = levelClass.getSuperclass()) {
			levels.add(levelClass);
		}
		return levels;
	}
	
	private static TreeMap<Integer, Method> getMigrateMethods(Class<?> levelClass) {
		TreeMap<Integer, Method> migrateMethods = new TreeMap<>();
		for (Method method: levelClass.getDeclaredMethods()) {
			Matcher matcher = MIGRATE_METHOD_PATTERN.matcher(method.getName());
			if (matcher.matches() && method.getParameterTypes().length == 2 
					&& method.getParameterTypes()[1] == Stack.class) {
				migrateMethods.put(Integer.valueOf(matcher.group(1)), method);
			}
		}
		return migrateMethods;
	}
	
	/**
	 * Numbers are pushed in order, so the last one (the class itself) is on top.
	 */
	private static Stack<Integer> parseVersion(String version) {
		Stack<Integer> versions = new Stack<>();
		if (StringUtils.isNotBlank(version)) {
			for (String each: StringUtils.split(version.trim(), '.'))
				versions.push(Integer.valueOf(each.trim()));
		}
		return versions;
	}
	
}
