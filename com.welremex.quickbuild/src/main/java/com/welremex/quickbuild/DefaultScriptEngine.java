package com.welremex.quickbuild;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.extensionpoint.ScriptInterpreter;
import com.welremex.quickbuild.pluginsupport.PluginManager;
import com.welremex.quickbuild.typeconverter.TypeConverter;
import com.welremex.quickbuild.typeconverter.TypeConverterRegistry;
import com.welremex.quickbuild.util.BeanUtils;
import com.welremex.quickbuild.util.ClassUtils;
import com.welremex.quickbuild.util.ExceptionUtils;
import com.welremex.quickbuild.util.StringUtils;
import com.welremex.quickbuild.util.Triple;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

/**
 * Evaluates scripts through interpreters supplied by plugins and selected by prefix. It also
 * expands ${...} in strings, and can wrap beans in proxies whose scriptable getters interpolate
 * their values on read.
 */
@Singleton
public class DefaultScriptEngine implements ScriptEngine {

	@Inject
	private PluginManager pluginManager;
	
    /**
     * Loaded lazily on first evaluation. It is volatile so other threads see the assigned list.
     */
    private volatile List<ScriptInterpreter> evaluators;
    
	/**
	 * This method parses specified string and get some possible interpolation string. An interpolation string 
	 * is of format <code>${script}</code> and the special character <code>}</code> inside script could be 
	 * escaped with <code>\</code>. 
	 * 
	 * @param s
	 * 			the string to parse
	 * @return
	 * 			Three part triple. The first part denotes string before first found interpolation string. If triple
	 * 			middle part is null, it means there is no interpolation string. Otherwise, the second part denotes
	 * 			the script inside first found interpolation string. The third part denotes the string after the first
	 * 			interpolation string.
	 */
	private Triple<String, String, String> parseInterpolative(String s) {
		String prefix;
		String suffix;
		String script;
		// Only the first "${" is handled here; interpolate() loops for the rest.
		int index = s.indexOf("${");
		if (index != -1) {
			prefix = s.substring(0, index);
			// use a special character to temporarily replace the escaped right brace so that I can simplify
			// following processing by assuming all right braces after the prefix string be the one closing
			// current interpolation string.
			String temp = StringUtils.replace(s.substring(index + 2), "\\}", String.valueOf('\016'));
			if (temp.indexOf('}') != -1) {
				script = StringUtils.substringBefore(temp, "}");
				// now I switch back the escaped right brace
				script = StringUtils.replace(script, String.valueOf('\016'), "}");
				suffix = StringUtils.substringAfter(temp, "}");
				// now I switch back the escaped right brace
				suffix = StringUtils.replace(suffix, String.valueOf('\016'), "\\}");
			} else {
				// An unclosed "${" is treated as plain text.
				prefix = s;
				script = null;
				suffix = "";
			}
		} else {
			prefix = s;
			script = null;
			suffix = "";
		}
		return new Triple<>(prefix, script, suffix);
	}
	
	/**
	 * This method parses specified string and processes interpolation string. An interpolation string 
	 * is of format <code>${script}</code> and the special character <code>}</code> inside script could be 
	 * escaped with <code>\</code>. 
	 * 
	 * @param s
	 * 			the string to parse
	 * @param context
	 * 			the context for evaluation
	 * @param defaultPrefix
	 * 			the evaluator prefix to use if an interpolation script does not specify one
	 * @return
	 * 			the result of interpolation processing
	 */
	private String interpolate(String s, Map context, @Nullable String defaultPrefix) {
		if (s == null) {
			return null;
		}
		Triple<String, String, String> prefixScriptSuffix = parseInterpolative(s);
		// process the found interpolation string recursively to support nested interpolation
		while (prefixScriptSuffix.getSecond() != null) {
			Object may = evaluate(prefixScriptSuffix.getSecond(), context, defaultPrefix); 
			String value;		
			if (may == null)
				value = "";
			else {
				value = may.toString();
				if (value == null)
					value = "";
			}
			s = prefixScriptSuffix.getFirst() + value + prefixScriptSuffix.getThird();
			prefixScriptSuffix = parseInterpolative(s);
		}
		
		// An empty result becomes null, so "${x}" evaluating to null yields null rather than "".
		if (s.length() == 0)
			return null;
		else
			return StringUtils.replace(s, "$!{", "${");
	}

	@Override
	public String interpolate(String s, Map context) {
		return interpolate(s, context, null);
	}

	@Override
	public String interpolateGroovy(String s, Map context) {
		return interpolate(s, context, "groovy");
	}

	@Override
	public boolean interpolative(String s) {
		if (s != null)
			return s.indexOf("${") != -1;
		else 
			return false;
	}

	@Override
	public Object evaluateGroovy(String expression, Map variables) {
		return evaluate(expression, variables, "groovy");
	}
	
	@Override
	public Object evaluate(String expression, Map variables) {
		return evaluate(expression, variables, null);
	}
	
	/**
	 * Evaluate specified expression with predefined variables.
	 * 
	 * @param expression
	 * 			the expression to be evaluated
	 * @param variables
	 * 			predefined variables
	 * @param defaultPrefix
	 * 			the default evaluator prefix to use if an expression does not specify one
	 * @return
	 * 			evaluation result
	 */
	@SuppressWarnings("unchecked")
	private Object evaluate(String expression, Map variables, @Nullable String defaultPrefix) {
		// A null expression is evaluated as the empty string.
		if (expression == null)
			expression = "";
		
		try {
			if (evaluators == null) {
				evaluators = pluginManager.getExtensions(ScriptInterpreter.class);
			}
			
			// A prefix written in the expression takes precedence. When prefixes overlap, the
			// order of the evaluators list decides.
			for (ScriptInterpreter evaluator: evaluators) {
				if (expression.trim().startsWith(evaluator.getPrefix())) {
					return evaluator.evaluate(expression.trim().substring(evaluator.getPrefix().length()), variables);
				}
			}
		
			String prefix;
			if (defaultPrefix != null) {
				prefix = defaultPrefix;
			} else {
				prefix = "mvel";
			}
			// Without a written prefix, the default prefix plus ":" is prepended and then matched
			// like a written one. For example, "1+1" becomes "mvel:1+1".
			expression = prefix + ":" + expression;
			for (ScriptInterpreter evaluator: evaluators) {
				if (expression.startsWith(evaluator.getPrefix())) {
					return evaluator.evaluate(expression.substring(evaluator.getPrefix().length()), variables);
				}
			}
			throw new QuickbuildException("Can not find evaluator.");
		} catch (Exception e) {
			if (Context.getConfiguration() != null)
				throw ExceptionUtils.wrapException("Failed to evaluate below expression in configuration '" 
						+ Context.getConfiguration().getPathName() + "':\n" + expression, e);
			else
				throw ExceptionUtils.wrapException("Failed to evaluate below expression:\n" + expression, e);
		}
	}

	/**
	 * Intercepts getter methods to perform interpolating of returned values if necessary.
	 *
	 */
	private static class Interpolator implements MethodInterceptor, Serializable {

		private static final long serialVersionUID = 1L;

		@Override
		public Object intercept(Object instance, Method method, Object[] args,
				MethodProxy methodProxy) throws Throwable {
			// Only getters marked both Editable and Scriptable that have a type converter are
			// interpolated. Their value is turned into a string, interpolated, and converted back
			// to the result's runtime class. All other calls go straight through.
			if (BeanUtils.isGetter(method) 
					&& method.getAnnotation(Editable.class)!=null 
					&& method.getAnnotation(Scriptable.class)!=null) {
				TypeConverter typeConverter = Quickbuild.getInstance(TypeConverterRegistry.class).getTypeConverter(method);
				if (typeConverter != null) {
					Object result = methodProxy.invokeSuper(instance, args);
					if (result != null) {
						// The evaluation context is built from the proxy instance itself.
						Map<String, Object> context = Context.buildEvalContext(instance, null);
						String value = Quickbuild.getInstance(ScriptEngine.class).interpolate(typeConverter.toString(result), context);
						return typeConverter.toObject(result.getClass(), value);
					} else {
						return null;
					}
				}
			}
			return methodProxy.invokeSuper(instance, args);
		}
		
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public <T> T installInterpolator(T target) {
		return (T) installInterpolator(target, null);
	}

	/**
	 * Creates a cglib subclass of the target's class and copies all fields into it. It then
	 * recurses into editable properties that have no type converter (nested beans and list
	 * elements), passing the new proxy as their parent.
	 */
	private Object installInterpolator(Object target, Object parent) {
		if (target == null)
			return target;
		Enhancer enhancer = new Enhancer();
		
		enhancer.setSuperclass(target.getClass());
		enhancer.setCallback(new Interpolator());
		
		Object instance;
		if (parent != null) {
			// Nested objects whose constructor takes the enclosing object are created with the
			// proxy, so their back reference points at the proxy.
			Constructor ctor = ClassUtils.getConstructor(target.getClass(), parent.getClass());
			if (ctor != null) {
				instance = enhancer.create(ctor.getParameterTypes(), new Object[]{parent});
			} else {
				instance = enhancer.create();
			}
		} else {
			instance = enhancer.create();
		}
		
		for (Field field: BeanUtils.getFields(target.getClass())) {
			try {
				field.setAccessible(true);
				// A field that already holds the parent after construction is kept, so the copy
				// does not overwrite it with the old parent.
				if (parent == null || field.get(instance) != parent)
					field.set(instance, field.get(target));
			} catch (Exception e) {
				throw ExceptionUtils.wrapAsUnchecked(e);
			}
		}
		
		for (Method getter: BeanUtils.getGetters(target.getClass())) {
			// Properties with a type converter are not recursed into; the interceptor handles them
			// on read.
			if (getter.getAnnotation(Editable.class)!=null && BeanUtils.hasSetter(getter)) {
				TypeConverter typeConverter = Quickbuild.getInstance(TypeConverterRegistry.class).getTypeConverter(getter); 
				if (typeConverter == null) {
					try {
						if (List.class.isAssignableFrom(getter.getReturnType())) {
							List list = new ArrayList();
							// Element proxies are collected into a new list and set on the proxy.
							// The target's own list is not modified.
							List<?> value = (List<?>)getter.invoke(instance);
							if (value != null) {
								for (Object element: value)
									list.add(installInterpolator(element, instance));
							}
							BeanUtils.getSetter(getter).invoke(instance, list);
						} else if (ClassUtils.isSystemType(getter.getReturnType())) {
							throw new QuickbuildException(
									ExceptionUtils.buildMessage("Return type is not supported.", "class", target.getClass().getName(), "method", getter.getName()));
						} else {
							Object returnedValue = getter.invoke(instance);
							if (returnedValue != null)
								BeanUtils.getSetter(getter).invoke(instance, installInterpolator(returnedValue, instance));
						}
					} catch (Exception e) {
						throw ExceptionUtils.wrapAsUnchecked(e);
					}
				}
			}
		}
		return instance;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T uninstallInterpolator(T object) {
		return (T) uninstallInterpolator(object, null);
	}
	
	/**
	 * Reverses installInterpolator by rebuilding plain instances of the unproxied class throughout
	 * the tree. The object must not be null.
	 */
	private Object uninstallInterpolator(Object object, Object parent) {
		Class<?> originalClass = ClassUtils.unproxy(object.getClass());
		Object instance;
		try {
			if (parent != null) {
				Constructor ctor = ClassUtils.getConstructor(originalClass, parent.getClass());
				if (ctor != null) {
					instance = ctor.newInstance(parent);
				} else {
					instance = originalClass.newInstance();
				}
			} else {
				instance = originalClass.newInstance();
			}
		} catch (Exception e) {
			throw ExceptionUtils.wrapAsUnchecked(e);
		}
		
		// Fields are copied directly rather than through getters, so values with type converters
		// keep their raw, uninterpolated text.
		for (Field field: BeanUtils.getFields(instance.getClass())) {
			try {
				field.setAccessible(true);
				if (parent == null || field.get(instance) != parent)
					field.set(instance, field.get(object));
			} catch (Exception e) {
				throw ExceptionUtils.wrapAsUnchecked(e);
			}
		}
		
		for (Method getter: BeanUtils.getGetters(instance.getClass())) {
			if (getter.getAnnotation(Editable.class)!=null && BeanUtils.hasSetter(getter)) {
				TypeConverter typeConverter = Quickbuild.getInstance(TypeConverterRegistry.class).getTypeConverter(getter); 
				if (typeConverter == null) {
					try {
						if (List.class.isAssignableFrom(getter.getReturnType())) {
							List list = new ArrayList();
							// These getters have no type converter, so the interceptor returns the
							// stored value unchanged.
							List<?> originList = (List<?>)getter.invoke(object);
							if (originList != null) {
								for (Object element: originList)
									list.add(uninstallInterpolator(element, instance));
							}
							BeanUtils.getSetter(getter).invoke(instance, list);
						} else if (ClassUtils.isSystemType(getter.getReturnType())) {
							throw new QuickbuildException(
									ExceptionUtils.buildMessage("Return type is not supported.", "class", getter.getDeclaringClass().getName(), "method", getter.getName()));
						} else {
							Object returnedValue = getter.invoke(object);
							if (returnedValue != null)
								BeanUtils.getSetter(getter).invoke(instance, uninstallInterpolator(returnedValue, instance));
						}
					} catch (Exception e) {
						throw ExceptionUtils.wrapAsUnchecked(e);
					}
				}
			}
		}
		return instance;
	}
}
