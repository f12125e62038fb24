/*
 * Supplies the fixed set of extensions this system-category plugin contributes: gadget,
 * repository, step, version manager and artifact storage providers, plus three expression
 * interpreters. Almost every provider is an anonymous class whose only method returns a class
 * literal, so the array hands out types, not configured objects. The three interpreters hold the
 * only logic: each reports a prefix, evaluates expression text against a caller-supplied map, and
 * caches the compiled, parsed or loaded form keyed by the exact expression text. The setting class
 * is null, so the plugin declares nothing for users to configure.
 */
package com.welremex.quickbuild.plugin.basis;

import com.welremex.quickbuild.extensionpoint.ArtifactStorageProvider;
import com.welremex.quickbuild.setting.configuration.artifactstorage.ArtifactStorage;
import com.welremex.quickbuild.setting.configuration.artifactstorage.ServerArtifactStorage;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.dependency.QuickbuildRepository;
import com.welremex.quickbuild.extensionpoint.GadgetProvider;
import com.welremex.quickbuild.extensionpoint.RepositoryProvider;
import com.welremex.quickbuild.extensionpoint.ScriptInterpreter;
import com.welremex.quickbuild.extensionpoint.StepProvider;
import com.welremex.quickbuild.extensionpoint.VersionManagerProvider;
import com.welremex.quickbuild.extensionpoint.support.Gadget;
import com.welremex.quickbuild.maintenance.AggregationRebuildStep;
import com.welremex.quickbuild.maintenance.ConfigurationExportStep;
import com.welremex.quickbuild.maintenance.ConfigurationImportStep;
import com.welremex.quickbuild.maintenance.ConfigurationSyncStep;
import com.welremex.quickbuild.maintenance.CopyPromotionsStep;
import com.welremex.quickbuild.maintenance.CopyRepositoriesStep;
import com.welremex.quickbuild.maintenance.CopyStepsStep;
import com.welremex.quickbuild.maintenance.CopyVariablesStep;
import com.welremex.quickbuild.maintenance.RemoveObsoleteAccountStep;
import com.welremex.quickbuild.maintenance.StatisticsRebuildStep;
import com.welremex.quickbuild.maintenance.WorkspaceCleanupStep;
import com.welremex.quickbuild.pluginsupport.AbstractPlugin;
import com.welremex.quickbuild.pluginsupport.PluginCategory;
import com.welremex.quickbuild.repositorysupport.CheckoutStep;
import com.welremex.quickbuild.repositorysupport.RecordChangesStep;
import com.welremex.quickbuild.repositorysupport.Repository;
import com.welremex.quickbuild.setting.configuration.version.UseSpecifiedVersion;
import com.welremex.quickbuild.setting.configuration.version.VariableVersionManager;
import com.welremex.quickbuild.setting.configuration.version.VersionManager;
import com.welremex.quickbuild.stepsupport.ParallelStep;
import com.welremex.quickbuild.stepsupport.SequentialStep;
import com.welremex.quickbuild.stepsupport.Step;
import com.welremex.quickbuild.util.ExceptionUtils;
import com.welremex.quickbuild.web.gadget.ConfigurationTreeGadget;

import groovy.lang.Binding;
import groovy.lang.GroovyClassLoader;
import groovy.lang.Script;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

import ognl.Ognl;
import ognl.OgnlException;

import org.apache.commons.collections.map.AbstractReferenceMap;
import org.apache.commons.collections.map.ReferenceMap;
import org.apache.wicket.request.cycle.RequestCycle;
import org.mvel2.MVEL;

public class BasisPlugin extends AbstractPlugin {

	/**
	 * The suppressions cover the raw Map parameters of evaluate and the raw ReferenceMap instances
	 * assigned to generically typed fields.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	@Override
	public Object[] getExtensions() {
		return new Object[]{
				new GadgetProvider() {

					@Override
					public Class<? extends Gadget> getGadgetClass() {
						return ConfigurationTreeGadget.class;
					}
				},
				new GadgetProvider() {

					@Override
					public Class<? extends Gadget> getGadgetClass() {
						return MessageGadget.class;
					}
				},
				new GadgetProvider() {

					@Override
					public Class<? extends Gadget> getGadgetClass() {
						return HttpGadget.class;
					}
				},
				new GadgetProvider() {

					@Override
					public Class<? extends Gadget> getGadgetClass() {
						return PipelineGadget.class;
					}
				},
				new GadgetProvider() {

					@Override
					public Class<? extends Gadget> getGadgetClass() {
						return FailedBuildsGadget.class;
					}
				},
				new RepositoryProvider() {

					@Override
					public Class<? extends Repository<?>> getRepositoryClass() {
						return QuickbuildRepository.class;
					}
				},
				new RepositoryProvider() {

					@Override
					public Class<? extends Repository<?>> getRepositoryClass() {
						return DummyRepository.class;
					}
				},
				new StepProvider() {

					@Override
					public Class<? extends Step> getStepClass() {
						return SequentialStep.class;
					}
				},
				new StepProvider() {

					@Override
					public Class<? extends Step> getStepClass() {
						return ConfigurationSyncStep.class;
					}
				},
				new StepProvider() {

					@Override
					public Class<? extends Step> getStepClass() {
						return ConfigurationExportStep.class;
					}
				},
				new StepProvider() {

					@Override
					public Class<? extends Step> getStepClass() {
						return ConfigurationImportStep.class;
					}
				},
				new StepProvider() {

					@Override
					public Class<? extends Step> getStepClass() {
						return WorkspaceCleanupStep.class;
					}
				},
				new StepProvider() {

					@Override
					public Class<? extends Step> getStepClass() {
						return StatisticsRebuildStep.class;
					}
				},
				new StepProvider() {

					@Override
					public Class<? extends Step> getStepClass() {
						return SendMailStep.class;
					}
				},
				new StepProvider() {

					@Override
					public Class<? extends Step> getStepClass() {
						return AggregationRebuildStep.class;
					}
				},
				new StepProvider() {

					@Override
					public Class<? extends Step> getStepClass() {
						return RemoveObsoleteAccountStep.class;
					}
				},
				new StepProvider() {

					@Override
					public Class<? extends Step> getStepClass() {
						return ParallelStep.class;
					}
				},
				new StepProvider() {

					@Override
					public Class<? extends Step> getStepClass() {
						return TriggerBuildStep.class;
					}
				},
				new StepProvider() {

					@Override
					public Class<? extends Step> getStepClass() {
						return FixLineEndStep.class;
					}
				},
				new StepProvider() {

					@Override
					public Class<? extends Step> getStepClass() {
						return ChangePermissionStep.class;
					}
				},
				new StepProvider() {

					@Override
					public Class<? extends Step> getStepClass() {
						return FailBuildStep.class;
					}
				}, 
				new StepProvider() {

					@Override
					public Class<? extends Step> getStepClass() {
						return TemplateEvalStep.class;
					}
				}, 
				new StepProvider() {

					@Override
					public Class<? extends Step> getStepClass() {
						return CopyStepsStep.class;
					}
				}, 
				new StepProvider() {

					@Override
					public Class<? extends Step> getStepClass() {
						return CopyRepositoriesStep.class;
					}
				}, 
				new StepProvider() {

					@Override
					public Class<? extends Step> getStepClass() {
						return CopyPromotionsStep.class;
					}
				}, 
				new StepProvider() {

					@Override
					public Class<? extends Step> getStepClass() {
						return CopyVariablesStep.class;
					}
				}, 
				new StepProvider() {

					@Override
					public Class<? extends Step> getStepClass() {
						return DummyStep.class;
					}
				}, 
				new ScriptInterpreter() {

					// Keys are held strongly and values through soft references, so a compiled
					// expression can be reclaimed when memory runs low, after which get returns
					// null and it is simply compiled again. The synchronized wrapper makes single
					// get and put calls thread-safe, but not the get-then-put pair below.
					private Map<String, Serializable> compiledExpressionCache = 
							Collections.synchronizedMap(new ReferenceMap(AbstractReferenceMap.HARD, AbstractReferenceMap.SOFT));

					@Override
					public Object evaluate(String expression, Map evaluationContext) {
						// Lookup is by exact text, so two expressions differing only in whitespace
						// get separate entries. Two threads missing at once both compile, and the
						// later put overwrites the earlier; either entry evaluates the same text.
						Serializable compiledExpression = compiledExpressionCache.get(expression);
						if (compiledExpression == null) {
							compiledExpression = MVEL.compileExpression(expression);
							compiledExpressionCache.put(expression, compiledExpression);
						}
						// Variables in the expression resolve against the context map on each run,
						// so one compiled form serves any context.
						return MVEL.executeExpression(compiledExpression, evaluationContext);
					}

					@Override
					public String getPrefix() {
						return "mvel:";
					}
				},
				new ScriptInterpreter() {

					// Same hard-key, soft-value cache as the MVEL interpreter, holding parsed
					// expression trees instead.
					private Map<String, Object> parsedExpressionCache = 
							Collections.synchronizedMap(new ReferenceMap(AbstractReferenceMap.HARD, AbstractReferenceMap.SOFT));

					@Override
					public Object evaluate(String expression, Map evaluationContext) {
						try {
							Object parsedExpression = parsedExpressionCache.get(expression);
							if (parsedExpression == null) {
								parsedExpression = Ognl.parseExpression(expression);
								parsedExpressionCache.put(expression, parsedExpression);
							}
							// The context map is passed as OGNL's root object, so names in the
							// expression are looked up as its keys.
							return Ognl.getValue(parsedExpression, evaluationContext);
						} catch (OgnlException e) {
							// Both parse and evaluation failures surface as an unchecked
							// RuntimeException wrapping the OgnlException.
							throw new RuntimeException(e);
						}
					}

					@Override
					public String getPrefix() {
						return "ognl:";
					}
				},
				new ScriptInterpreter() {

					// Caches the loaded script class rather than an instance, because each
					// evaluation creates its own instance carrying its own binding.
					private Map<String, Class<?>> scriptClassCache = 
							Collections.synchronizedMap(new ReferenceMap(AbstractReferenceMap.HARD, AbstractReferenceMap.SOFT));

					@Override
					public Object evaluate(String expression, final Map evaluationContext) {
						try {
							Class<?> scriptClass = scriptClassCache.get(expression);
							if (scriptClass == null) {
								// Each miss creates a new GroovyClassLoader whose parent is the
								// loader of Quickbuild, so scripts can reference classes visible
								// there.
								scriptClass = new GroovyClassLoader(Quickbuild.class.getClassLoader()).parseClass(expression);
								// A null class is returned as a null result and is not cached, so
								// the next call with this text parses again.
								if (scriptClass == null)
									return null;
								scriptClassCache.put(expression, scriptClass);
							}
							
							Script script;
							try {
								// A failure here is wrapped unchecked but still falls into the
								// outer catch, so it is reported the same way as a failing script.
								script = (Script) scriptClass.newInstance();
							} catch (Exception e) {
								throw ExceptionUtils.wrapAsUnchecked(e);
							}
							// The binding reads and writes the caller's map directly: an
							// assignment to an undeclared variable in the script lands in
							// evaluationContext, and a name absent from the map reads as null
							// where a plain Binding would throw.
							script.setBinding(new Binding() {

								@Override
								public Object getVariable(String name) {
									return evaluationContext.get(name);
								}

								@Override
								public void setVariable(String name, Object value) {
									evaluationContext.put(name, value);
								}
							});
							
							// The value of the script's last evaluated statement is the result.
							return script.run();
						} catch (Throwable e) {
							// Outside a Wicket request cycle the failure is rethrown as a
							// QuickbuildException whose text carries the details: a
							// QuickbuildException extracted from the chain keeps its message, and
							// a distinct cause of it is flattened into the stack-trace text of a
							// new RuntimeException; with no QuickbuildException in the chain, the
							// full stack trace of the throwable becomes the message. Inside a
							// request the throwable is only wrapped unchecked.
							if (RequestCycle.get() == null) {
								QuickbuildException qbException = ExceptionUtils.extractQuickbuildException(e);
								if (qbException != null) {
									Throwable cause = qbException.getCause();
									// Guards against a cause that is the exception itself, in
									// which case only the message is kept.
									if (cause != null && cause != qbException) {
										ByteArrayOutputStream baos = new ByteArrayOutputStream();
										// The trace is written to memory and read back with
										// toString, so the new exception carries text rather than
										// the original throwable objects.
										cause.printStackTrace(new PrintStream(baos));
										throw new QuickbuildException(
												qbException.getMessage(), new RuntimeException(baos.toString()));
									} else {
										throw new QuickbuildException(qbException.getMessage());
									}
								} else {
									ByteArrayOutputStream baos = new ByteArrayOutputStream();
									e.printStackTrace(new PrintStream(baos));
									throw new QuickbuildException(baos.toString());
								}
							} else {
								throw ExceptionUtils.wrapAsUnchecked(e);
							}
						}
					}

					@Override
					public String getPrefix() {
						return "groovy:";
					}
				},
				new StepProvider() {

					@Override
					public Class<? extends Step> getStepClass() {
						return TakeSnapshotStep.class;
					}
				},
				new StepProvider() {

					@Override
					public Class<? extends Step> getStepClass() {
						return RecordChangesStep.class;
					}
				},
				new StepProvider() {

					@Override
					public Class<? extends Step> getStepClass() {
						return CheckoutStep.class;
					}
				},
				new StepProvider() {

					@Override
					public Class<? extends Step> getStepClass() {
						return LabelStep.class;
					}
				},
				new StepProvider() {

					@Override
					public Class<? extends Step> getStepClass() {
						return PromoteLabelStep.class;
					}
				},
				new StepProvider() {

					@Override
					public Class<? extends Step> getStepClass() {
						return ScriptStep.class;
					}
				},
				new StepProvider() {

					@Override
					public Class<? extends Step> getStepClass() {
						return CommandBuildStep.class;
					}
				},
				new StepProvider() {

					@Override
					public Class<? extends Step> getStepClass() {
						return CommandlineBuildStep.class;
					}
				},
				new VersionManagerProvider() {

					@Override
					public Class<? extends VersionManager> getVersionManagerClass() {
						return UseSpecifiedVersion.class;
					}
					
				},
				new VersionManagerProvider() {

					@Override
					public Class<? extends VersionManager> getVersionManagerClass() {
						return VariableVersionManager.class;
					}
					
				},
				new ArtifactStorageProvider() {

					@Override
					public Class<? extends ArtifactStorage> getArtifactStorageClass() {
						return ServerArtifactStorage.class;
					}
					
				}
			};
	}

	@Override
	public Class<?> getSettingClass() {
		// Null here means the plugin exposes no plugin-level settings.
		return null;
	}

	@Override
	public PluginCategory getCategory() {
		return PluginCategory.SYSTEM;
	}

}
