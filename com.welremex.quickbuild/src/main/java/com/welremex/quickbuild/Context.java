/*
 * Holds per-thread context for the current build, user, step, web component and time zone, and
 * derives script evaluation contexts and loggers from it. Build, step and component sit on
 * thread-local stacks, so a pop restores the outer value. Each push must be paired with a pop on
 * the same thread. When no build is pushed, get() finds the build by walking up from the current
 * component to the nearest ContextAware one. Loggers resolve to the build's own logger while it is
 * open.
 */
package com.welremex.quickbuild;

import com.welremex.quickbuild.bootstrap.LogMessageTransformer;
import com.welremex.quickbuild.grid.Grid;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.Configuration;
import com.welremex.quickbuild.model.User;
import com.welremex.quickbuild.repositorysupport.RepositoryAccessor;
import com.welremex.quickbuild.stepsupport.ParameterAccessor;
import com.welremex.quickbuild.stepsupport.Step;
import com.welremex.quickbuild.stepsupport.StepAccessor;
import com.welremex.quickbuild.util.CookieUtils;
import com.welremex.quickbuild.util.HibernateUtils;
import com.welremex.quickbuild.util.StringUtils;
import com.welremex.quickbuild.util.Util;
import com.welremex.quickbuild.variable.VariableAccessor;
import com.welremex.quickbuild.web.ContextAware;
import com.welremex.quickbuild.web.component.editor.EditContext;
import com.welremex.quickbuild.web.component.editor.PropertyEditor;
import com.welremex.quickbuild.web.page.BasePage;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.wicket.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Context {
	
	private static final Logger logger = LoggerFactory.getLogger(Context.class);
	
	public static final String USER_TIMEZONE_ATTRNAME = "QuickBuildUserTimeZone";
	
	public static final String BROWSER_TIME_ATTRNAME = "QuickBuildBrowserTime";	
	
	/**
	 * Filled by detectUserTimeZone. While it is null, getTimeZone falls back to the server's
	 * default zone.
	 */
	private static final ThreadLocal<TimeZone> userTimeZoneHolder = new ThreadLocal<TimeZone>();
	
	/**
	 * Each thread starts with an empty stack, so get() on a fresh thread falls through to the
	 * component lookup.
	 */
	private static ThreadLocal<Stack<Build>> buildStack = new ThreadLocal<Stack<Build>>() {

		@Override
		protected Stack<Build> initialValue() {
			return new Stack<Build>();
		}
		
	};
	
	private static ThreadLocal<User> userHolder = new ThreadLocal<User>();
	
	private static ThreadLocal<Stack<Step>> stepStack = new ThreadLocal<Stack<Step>>() {

		@Override
		protected Stack<Step> initialValue() {
			return new Stack<Step>();
		}
		
	};
	
	private static ThreadLocal<Stack<Component>> componentStack = new ThreadLocal<Stack<Component>>() {

		@Override
		protected Stack<Component> initialValue() {
			return new Stack<Component>();
		}
		
	};
	
	/**
	 * Shared by all threads, hence a concurrent map. It caches one logger per outer class name so
	 * LoggerFactory is not asked on every call.
	 */
	private static final Map<String, Logger> loggers = new ConcurrentHashMap<String, Logger>();
	
	/**
	 * Key of the node when building evaluation context.
	 */
	public static final String NODE_KEY = "node";
	
	/**
	 * Key of the configuration when building evaluation context.
	 */
	public static final String CONFIGURATION_KEY = "configuration";
	
	/**
	 * Key of the build when building evaluation context.
	 */
	public static final String BUILD_KEY = "build";
	
	/**
	 * Key of the user when building evaluation context.
	 */
	public static final String USER_KEY = "user";
	
	public static Configuration getConfiguration() {
		Build build = get();
		if (build != null)
			return build.getConfiguration();
		else
			return null;
	}
	
	/**
	 * Get the build of current context.
	 * 
	 * @return
	 * 			current build; <tt>null</tt> if current build is not set or not persisted
	 */
	public static Build getBuild() {
		Build build = get();
		// A Build pushed through push(Configuration) has no id. This method returns null for it,
		// while get() still returns it.
		if (build != null && HibernateUtils.getId(build) != null)
			return build;
		else
			return null;
	}
	
	public static BuildRequest getRequest() {
		Build build = get();
		if (build != null)
			return build.getRequest();
		else
			return null;
	}
	
	public static Build get() {
		if (!buildStack.get().isEmpty()) {
			return buildStack.get().peek();
		} else {
			Component component = getComponent();
			while (component != null) {
				if (component instanceof ContextAware) {
					return ((ContextAware) component).getContext();
				} else {
					// When metadata names a trigger component, the search continues from that
					// component instead of from the parent.
					Component trigger = component.getMetaData(BasePage.TRIGGER);
					if (trigger != null) {
						component = trigger;
					} else {
						component = component.getParent();
					}
				}
			}
			return null;
		}
	}
	
	public static boolean isBackend() {
		// When the context build carries a request, getUser returns that build's requester instead
		// of the thread's user.
		return get() != null && get().getRequest() != null;
	}
	
	public static void push(Build build) {
		buildStack.get().push(build);
		// The log message transformer keeps its own stack in step with this one, so push, pop and
		// clear must always update both.
		LogMessageTransformer.push(build);
	}
	
	public static void push(Configuration configuration) {
		// A transient, unsaved Build only carries the configuration, so getConfiguration and get()
		// work, but getBuild hides it because it has no id.
		Build build = new Build();
		build.setConfiguration(configuration);
		buildStack.get().push(build);
		LogMessageTransformer.push(build);
	}
	
	public static void pop() {
		buildStack.get().pop();
		LogMessageTransformer.pop();
	}
	
	public static void clear() {
		buildStack.get().clear();
		LogMessageTransformer.clear();
	}
	
	public static User getUser() {
		if (isBackend())
			return get().getRequester();
		else
			return userHolder.get();
	}
	
	public static void setUser(User user) {
		userHolder.set(user);
	}
	
	public static void pushStep(Step step) {
		stepStack.get().push(step);
	}
	
	public static void popStep() {
		stepStack.get().pop();
	}
	
	public static Step getStep() {
		if (!stepStack.get().isEmpty())
			return stepStack.get().peek();
		else
			return null;
	}
	
	/**
	 * Get logger instance matching class of specified stack level.
	 * 
	 * @param stackBacktrackCount
	 * 			stack level of the call stack, use -1 to get logger of this class 
	 * 			instead
	 * @return
	 * 			logger of current build if it is open, otherwise logger instance 
	 * 			matching class of specified stack level
	 */
	public static Logger getLogger(int stackBacktrackCount) {
		Build build = getBuild();
		// While the build's logger is open, every caller logs into the build log, whatever stack
		// level was requested.
		if (build != null && build.getLogger() != null && !build.getLogger().isClosed())
			return build.getLogger();
		else if (stackBacktrackCount == -1)
			return logger;
		
		// Stack index 0 is this method and 1 its caller, so getLogger() passes 2 to name the
		// logger after whoever called getLogger(). Text from '$' on is cut, so nested and
		// anonymous classes share the outer class's logger, e.g. Foo$1 becomes Foo.
		String className = StringUtils.substringBefore(
				new Throwable().getStackTrace()[stackBacktrackCount].getClassName(), "$");
		Logger logger = loggers.get(className);
		
		// If two threads miss at once, each creates a logger for the same name and the later put
		// replaces the earlier one.
		if (logger == null) {
			logger = LoggerFactory.getLogger(className);
			loggers.put(className, logger);
		}
		
		return logger;
	}

	public static Logger getLogger() {
		return getLogger(2);
	}

	/**
	 * Build script evaluation context.
	 * 
	 * @param currentObj
	 * 			current object being evaluated
	 * @param customContext
	 * 			entries to start the context with, may be <tt>null</tt>
	 * @return
	 * 			the evaluation context
	 */
	public static Map<String, Object> buildEvalContext(Object currentObj, Map customContext) {
		Map<String, Object> context;
		
		if (customContext != null) {
			// Caller-supplied entries win only for build, configuration, user and node, which are
			// filled just when absent or null. Keys such as request, current and logger are always
			// overwritten.
			context = new HashMap<String, Object>(customContext);
		} else {
			context = new HashMap<String, Object>();
		}
		
		if (context.get(BUILD_KEY) == null) 
			context.put(BUILD_KEY, getBuild());
		
		if (context.get(CONFIGURATION_KEY) == null) 
			context.put(CONFIGURATION_KEY, getConfiguration());
		
		context.put("request", getRequest());
		
		if (context.get(USER_KEY) == null) 
			context.put(USER_KEY, getUser());
		
		Grid grid = Quickbuild.getInstance(Grid.class);
		context.put("grid", grid);
		
		if (context.get(NODE_KEY) == null)
			context.put(NODE_KEY, grid.getLocalNode());

		context.put("system", Quickbuild.getInstance());
		context.put("util", new Util());
		context.put("vars", new VariableAccessor());
		context.put("steps", new StepAccessor());
		context.put("step", getStep());
		context.put("repositories", new RepositoryAccessor());
		context.put("current", currentObj);
		// Passing -1 gives the open build logger or else this class's logger, with no stack trace
		// lookup.
		context.put("logger", getLogger(-1));
		context.put("params", new ParameterAccessor());
		
		return context;
	}
	
	public static TimeZone getTimeZone() {
		if (getUserTimeZone() != null) 
			return getUserTimeZone();
		else 
			return TimeZone.getDefault();
	}
	
	public static void clearUserTimeZone() {
		userTimeZoneHolder.set(null);
	}
	
	public static TimeZone getUserTimeZone() {
		return userTimeZoneHolder.get();
	}
	
	public static void detectUserTimeZone(HttpServletRequest request) {
		// When detection is off, the thread's holder is left untouched.
		if (CacheManager.instance.getSystemSetting().isDetectTimeZone()) {
			// The session is created if needed so the parsed zone can be cached there, and later
			// requests reuse it without reading the cookie again.
			HttpSession session = request.getSession(true);
			
			TimeZone userTimeZone = (TimeZone) session.getAttribute(USER_TIMEZONE_ATTRNAME);
			if (userTimeZone == null) {
				String cookieValue = CookieUtils.getCookieValue(request, BROWSER_TIME_ATTRNAME);
				if (cookieValue != null) {
					logger.debug("Detected browser time for current request: " + cookieValue);
					userTimeZone = toTimeZone(cookieValue);
					session.setAttribute(USER_TIMEZONE_ATTRNAME, userTimeZone);
					userTimeZoneHolder.set(userTimeZone);
				}
			} else {
				userTimeZoneHolder.set(userTimeZone);
			}
		}
	}
	
	private static TimeZone toTimeZone(String timeZoneCookieValue) {
		String tempStr;
		// Example: a value containing 'GMT-0700 (...)' yields '-0700' up to the space, so
		// isNegative is true, hour is 7, minute is 0 and the offset is -25,200,000 ms.
		if (timeZoneCookieValue.contains("GMT")) {
			tempStr = StringUtils.substringAfter(timeZoneCookieValue, "GMT");
		} else if (timeZoneCookieValue.contains("UTC")) {
			tempStr = StringUtils.substringAfter(timeZoneCookieValue, "UTC");
		} else {
			logger.warn("Using server timezone due to unexpected browser date format: " + timeZoneCookieValue);
			return TimeZone.getDefault();
		}
		
		tempStr = StringUtils.substringBefore(tempStr, " ");
		boolean isNegative = tempStr.startsWith("-");
		
		tempStr = StringUtils.stripStart(tempStr, "+-");
		// The first two characters after the sign are taken as hours and the rest as minutes. A
		// shorter or non-numeric remainder makes substring or parseInt throw.
		int hour = Integer.parseInt(tempStr.substring(0, 2));
		
		int minute = Integer.parseInt(tempStr.substring(2));
		
		long offsetMillis = hour * 60 * 60 * 1000L + minute * 60 * 1000L;
		if (isNegative)
			offsetMillis *= -1;
		
		// Pick the first available time zone with matching offset, skipping America/Creston
		for (String id: TimeZone.getAvailableIDs()) {
			if (!id.equals("America/Creston")) {
				TimeZone timeZone = TimeZone.getTimeZone(id);
				// Offsets are compared at the current instant, so a zone on daylight saving
				// matches its current offset. The first matching ID in getAvailableIDs order is
				// returned.
				if (timeZone.getOffset(System.currentTimeMillis()) == offsetMillis) {
					return timeZone;
				}
			}
		}
		
		logger.warn("Can not find id for user time zone offset '" 
				+ timeZoneCookieValue + "', use server time zone instead.");

		return TimeZone.getDefault();
	}
	
	public static void pushComponent(Component component) {
		componentStack.get().push(component);
	}
	
	public static void popComponent() {
		componentStack.get().pop();
	}
	
	/**
	 * Get current component, that is the component on top of the component stack.
	 * 
	 * @return
	 * 			current component, or <tt>null</tt> if no component is pushed
	 */
	public static Component getComponent() {
		if (!componentStack.get().isEmpty())
			return componentStack.get().peek();
		else 
			return null;
	}
	
	/**
	 * Requires a pushed component that sits inside a PropertyEditor. If either is missing, an
	 * IllegalStateException is thrown.
	 */
	public static EditContext.EditableProperty getProperty() {
		Component component = getComponent();
		if (component == null)
			throw new IllegalStateException("Component not found.");
		
		PropertyEditor propertyEditor = component.findParent(PropertyEditor.class);
		if (propertyEditor == null) 
			throw new IllegalStateException("Property editor not found.");
		
		return propertyEditor.getProperty();
	}
}
