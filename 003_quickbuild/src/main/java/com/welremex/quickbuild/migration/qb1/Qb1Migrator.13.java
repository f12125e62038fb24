package com.welremex.quickbuild.migration.qb1;

import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.migration.qb1.facade.AccurevRepositoryFacade;
import com.welremex.quickbuild.migration.qb1.facade.AntBuilderFacade;
import com.welremex.quickbuild.migration.qb1.facade.AuthenticatorFacade;
import com.welremex.quickbuild.migration.qb1.facade.AuthenticatorGroupRelationFacade;
import com.welremex.quickbuild.migration.qb1.facade.BackupSettingFacade;
import com.welremex.quickbuild.migration.qb1.facade.BaseClearcaseRepositoryFacade;
import com.welremex.quickbuild.migration.qb1.facade.BuildDependentGuidRelationFacade;
import com.welremex.quickbuild.migration.qb1.facade.BuildFacade;
import com.welremex.quickbuild.migration.qb1.facade.BuildLabelRelationFacade;
import com.welremex.quickbuild.migration.qb1.facade.BuildSettingFacade;
import com.welremex.quickbuild.migration.qb1.facade.BuildStepFacade;
import com.welremex.quickbuild.migration.qb1.facade.BuildSubscriptionFacade;
import com.welremex.quickbuild.migration.qb1.facade.ChangePermissionsFacade;
import com.welremex.quickbuild.migration.qb1.facade.CheckoutStepFacade;
import com.welremex.quickbuild.migration.qb1.facade.CommandBuilderFacade;
import com.welremex.quickbuild.migration.qb1.facade.ConfigurationAuthorizationFacade;
import com.welremex.quickbuild.migration.qb1.facade.ConfigurationDependentGuidRelationFacade;
import com.welremex.quickbuild.migration.qb1.facade.ConfigurationFacade;
import com.welremex.quickbuild.migration.qb1.facade.CronScheduleFacade;
import com.welremex.quickbuild.migration.qb1.facade.CvsModuleFacade;
import com.welremex.quickbuild.migration.qb1.facade.CvsRepositoryFacade;
import com.welremex.quickbuild.migration.qb1.facade.DependentGuidFacade;
import com.welremex.quickbuild.migration.qb1.facade.DoNotCleanupBuildFacade;
import com.welremex.quickbuild.migration.qb1.facade.DummyBuilderFacade;
import com.welremex.quickbuild.migration.qb1.facade.DummyNotifierFacade;
import com.welremex.quickbuild.migration.qb1.facade.DummyRepositoryFacade;
import com.welremex.quickbuild.migration.qb1.facade.DummyStepFacade;
import com.welremex.quickbuild.migration.qb1.facade.EmailNotifierFacade;
import com.welremex.quickbuild.migration.qb1.facade.FailStepFacade;
import com.welremex.quickbuild.migration.qb1.facade.FileSystemRepositoryFacade;
import com.welremex.quickbuild.migration.qb1.facade.FixEolEofFacade;
import com.welremex.quickbuild.migration.qb1.facade.GoogleTalkNotifierFacade;
import com.welremex.quickbuild.migration.qb1.facade.GroupFacade;
import com.welremex.quickbuild.migration.qb1.facade.JabberNotifierFacade;
import com.welremex.quickbuild.migration.qb1.facade.LabelFacade;
import com.welremex.quickbuild.migration.qb1.facade.LabelPromotionStepFacade;
import com.welremex.quickbuild.migration.qb1.facade.LabelStepFacade;
import com.welremex.quickbuild.migration.qb1.facade.LdapAuthenticationProviderFacade;
import com.welremex.quickbuild.migration.qb1.facade.LoginMappingFacade;
import com.welremex.quickbuild.migration.qb1.facade.ManualScheduleFacade;
import com.welremex.quickbuild.migration.qb1.facade.Maven2BuilderFacade;
import com.welremex.quickbuild.migration.qb1.facade.MavenBuilderFacade;
import com.welremex.quickbuild.migration.qb1.facade.MetaInfoFacade;
import com.welremex.quickbuild.migration.qb1.facade.MigrationSettingFacade;
import com.welremex.quickbuild.migration.qb1.facade.MsnNotifierFacade;
import com.welremex.quickbuild.migration.qb1.facade.NAntBuilderFacade;
import com.welremex.quickbuild.migration.qb1.facade.NotBuildableScheduleFacade;
import com.welremex.quickbuild.migration.qb1.facade.NotifyStepFacade;
import com.welremex.quickbuild.migration.qb1.facade.ParallelStepFacade;
import com.welremex.quickbuild.migration.qb1.facade.PathFacade;
import com.welremex.quickbuild.migration.qb1.facade.PerforceModuleFacade;
import com.welremex.quickbuild.migration.qb1.facade.PerforceRepositoryFacade;
import com.welremex.quickbuild.migration.qb1.facade.PeriodicalScheduleFacade;
import com.welremex.quickbuild.migration.qb1.facade.PromoteDestinationFacade;
import com.welremex.quickbuild.migration.qb1.facade.PromoteSettingFacade;
import com.welremex.quickbuild.migration.qb1.facade.PromoteSourceFacade;
import com.welremex.quickbuild.migration.qb1.facade.PromotionFacade;
import com.welremex.quickbuild.migration.qb1.facade.PublishStepFacade;
import com.welremex.quickbuild.migration.qb1.facade.QueueFacade;
import com.welremex.quickbuild.migration.qb1.facade.QuickBuildModuleFacade;
import com.welremex.quickbuild.migration.qb1.facade.QuickBuildRepositoryFacade;
import com.welremex.quickbuild.migration.qb1.facade.RakeBuilderFacade;
import com.welremex.quickbuild.migration.qb1.facade.ReserveBuildsByCountFacade;
import com.welremex.quickbuild.migration.qb1.facade.ReserveBuildsByDaysFacade;
import com.welremex.quickbuild.migration.qb1.facade.RestoreSettingFacade;
import com.welremex.quickbuild.migration.qb1.facade.SelfBindingLdapAuthenticationProviderFacade;
import com.welremex.quickbuild.migration.qb1.facade.SequenceFacade;
import com.welremex.quickbuild.migration.qb1.facade.SerialStepFacade;
import com.welremex.quickbuild.migration.qb1.facade.StarTeamModuleFacade;
import com.welremex.quickbuild.migration.qb1.facade.StarTeamRepositoryFacade;
import com.welremex.quickbuild.migration.qb1.facade.SvnModuleFacade;
import com.welremex.quickbuild.migration.qb1.facade.SvnRepositoryFacade;
import com.welremex.quickbuild.migration.qb1.facade.SystemLicenseFacade;
import com.welremex.quickbuild.migration.qb1.facade.SystemSettingFacade;
import com.welremex.quickbuild.migration.qb1.facade.TemplateEvaluationStepFacade;
import com.welremex.quickbuild.migration.qb1.facade.TemplatedPerforceRepositoryFacade;
import com.welremex.quickbuild.migration.qb1.facade.TriggerBuildStepFacade;
import com.welremex.quickbuild.migration.qb1.facade.UCMClearcaseRepositoryFacade;
import com.welremex.quickbuild.migration.qb1.facade.UserFacade;
import com.welremex.quickbuild.migration.qb1.facade.UserGroupRelationFacade;
import com.welremex.quickbuild.migration.qb1.facade.UserPreferenceFacade;
import com.welremex.quickbuild.migration.qb1.facade.VariableFacade;
import com.welremex.quickbuild.migration.qb1.facade.VisitFacade;
import com.welremex.quickbuild.migration.qb1.facade.VssModuleFacade;
import com.welremex.quickbuild.migration.qb1.facade.VssRepositoryFacade;
import com.welremex.quickbuild.util.StringUtils;
import com.welremex.quickbuild.validation.validator.NameValidator;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.XStream11XmlFriendlyReplacer;
import com.thoughtworks.xstream.io.xml.XppDriver;
import java.util.ArrayList;
import java.util.List;

public class Qb1Migrator {

	private static String correctConfigurationPath(String configurationPath) {
		List<String> correctedNames = new ArrayList<>();
		for (String each: parseQuotationParts(configurationPath, ".", true))
			correctedNames.add(correctName(each));
		return StringUtils.join(correctedNames.iterator(), '/');
	}
	
	/**
	 * Splits the line on any of the splitter characters; splitters inside double quotes are kept
	 * as the first splitter character, and empty fields are dropped.
	 */
	private static List<String> parseQuotationParts(String line, String splitters, boolean interpretBackQuote) {
		List<String> parts = new ArrayList<>();
		char[] inputChars = line.toCharArray();
		boolean quoted = false;
		String field = "";
		for (int i=0; i<inputChars.length; i++) {
			char inputChar = inputChars[i];
			if (inputChar == '"') {
				quoted = !quoted;
			} else if (StringUtils.contains(splitters, inputChar)) {
				if (quoted)
					field += splitters.charAt(0);
				else {
					field = field.trim();
					if (field.length() != 0) {
						if (interpretBackQuote)
							parts.add(StringUtils.replace(field, "`", "\""));
						else
							parts.add(field);
						field = "";
					}
				}
			} else {
				field += inputChar;
			}
		}
		field = field.trim();
		if (field.length() != 0) {
			if (interpretBackQuote)
				parts.add(StringUtils.replace(field, "`", "\""));
			else
				parts.add(field);
		}
		return parts;
	}
	
	private static XStream getXStream() {
    	XStream xstream = new XStream(new Qb1ReflectionProvider(), 
    			new XppDriver(new XStream11XmlFriendlyReplacer())) {

					@Override
					protected boolean useXStream11XmlFriendlyMapper() {
						return true;
					}
    		
    	};
    	xstream.alias("DataCollection", DataCollectionFacade.class);
    	xstream.alias("MetaData", MetaDataFacade.class);
    	xstream.alias("com.welremex.quickbuild.authenticationprovider.LdapAuthenticationProviderFacade", LdapAuthenticationProviderFacade.class);
    	xstream.alias("com.welremex.quickbuild.authenticationprovider.SelfBindingLdapAuthenticationProviderFacade", SelfBindingLdapAuthenticationProviderFacade.class);
    	xstream.alias("com.welremex.quickbuild.buildcleanupstrategy.DoNotCleanupBuildFacade", DoNotCleanupBuildFacade.class);
    	xstream.alias("com.welremex.quickbuild.buildcleanupstrategy.ReserveBuildsByCountFacade", ReserveBuildsByCountFacade.class);
    	xstream.alias("com.welremex.quickbuild.buildcleanupstrategy.ReserveBuildsByDaysFacade", ReserveBuildsByDaysFacade.class);
    	xstream.alias("com.welremex.quickbuild.builder.AntBuilderFacade", AntBuilderFacade.class);
    	xstream.alias("com.welremex.quickbuild.builder.CommandBuilderFacade", CommandBuilderFacade.class);
    	xstream.alias("com.welremex.quickbuild.builder.NAntBuilderFacade", NAntBuilderFacade.class);
    	xstream.alias("com.welremex.quickbuild.builder.DummyBuilderFacade", DummyBuilderFacade.class);
    	xstream.alias("com.welremex.quickbuild.builder.MavenBuilderFacade", MavenBuilderFacade.class);
    	xstream.alias("com.welremex.quickbuild.builder.Maven2BuilderFacade", Maven2BuilderFacade.class);
    	xstream.alias("com.welremex.quickbuild.builder.RakeBuilderFacade", RakeBuilderFacade.class);
    	xstream.alias("com.welremex.quickbuild.model.AuthenticatorFacade", AuthenticatorFacade.class);
    	xstream.alias("com.welremex.quickbuild.model.AuthenticatorGroupRelationFacade", AuthenticatorGroupRelationFacade.class);
    	xstream.alias("com.welremex.quickbuild.model.BuildDependentGuidRelationFacade", BuildDependentGuidRelationFacade.class);
    	xstream.alias("com.welremex.quickbuild.model.BuildFacade", BuildFacade.class);
    	xstream.alias("com.welremex.quickbuild.model.BuildLabelRelationFacade", BuildLabelRelationFacade.class);
    	xstream.alias("com.welremex.quickbuild.model.BuildSettingFacade", BuildSettingFacade.class);
    	xstream.alias("com.welremex.quickbuild.model.BuildSubscriptionFacade", BuildSubscriptionFacade.class);
    	xstream.alias("com.welremex.quickbuild.model.ConfigurationAuthorizationFacade", ConfigurationAuthorizationFacade.class);
    	xstream.alias("com.welremex.quickbuild.model.ConfigurationDependentGuidRelationFacade", ConfigurationDependentGuidRelationFacade.class);
    	xstream.alias("com.welremex.quickbuild.model.ConfigurationFacade", ConfigurationFacade.class);
    	xstream.alias("com.welremex.quickbuild.model.DependentGuidFacade", DependentGuidFacade.class);
    	xstream.alias("com.welremex.quickbuild.model.GroupFacade", GroupFacade.class);
    	xstream.alias("com.welremex.quickbuild.model.LabelFacade", LabelFacade.class);
    	xstream.alias("com.welremex.quickbuild.model.LoginMappingFacade", LoginMappingFacade.class);
    	xstream.alias("com.welremex.quickbuild.model.MetaInfoFacade", MetaInfoFacade.class);
    	xstream.alias("com.welremex.quickbuild.model.PathFacade", PathFacade.class);
    	xstream.alias("com.welremex.quickbuild.model.QueueFacade", QueueFacade.class);
    	xstream.alias("com.welremex.quickbuild.model.SequenceFacade", SequenceFacade.class);
    	xstream.alias("com.welremex.quickbuild.model.SystemLicenseFacade", SystemLicenseFacade.class);
    	xstream.alias("com.welremex.quickbuild.model.SystemSettingFacade", SystemSettingFacade.class);
    	xstream.alias("com.welremex.quickbuild.model.UserFacade", UserFacade.class);
    	xstream.alias("com.welremex.quickbuild.model.UserGroupRelationFacade", UserGroupRelationFacade.class);
    	xstream.alias("com.welremex.quickbuild.model.UserPreferenceFacade", UserPreferenceFacade.class);
    	xstream.alias("com.welremex.quickbuild.model.VariableFacade", VariableFacade.class);
    	xstream.alias("com.welremex.quickbuild.notifier.DummyNotifierFacade", DummyNotifierFacade.class);
    	xstream.alias("com.welremex.quickbuild.notifier.EmailNotifierFacade", EmailNotifierFacade.class);
    	xstream.alias("com.welremex.quickbuild.notifier.GoogleTalkNotifierFacade", GoogleTalkNotifierFacade.class);
    	xstream.alias("com.welremex.quickbuild.notifier.JabberNotifierFacade", JabberNotifierFacade.class);
    	xstream.alias("com.welremex.quickbuild.notifier.MsnNotifierFacade", MsnNotifierFacade.class);
    	xstream.alias("com.welremex.quickbuild.notifier.DummyNotifierFacade", DummyNotifierFacade.class);
    	xstream.alias("com.welremex.quickbuild.promotion.PromoteDestinationFacade", PromoteDestinationFacade.class);
    	xstream.alias("com.welremex.quickbuild.promotion.PromoteSettingFacade", PromoteSettingFacade.class);
    	xstream.alias("com.welremex.quickbuild.promotion.PromoteSourceFacade", PromoteSourceFacade.class);
    	xstream.alias("com.welremex.quickbuild.promotion.PromotionFacade", PromotionFacade.class);
    	xstream.alias("com.welremex.quickbuild.repository.AccurevRepositoryFacade", AccurevRepositoryFacade.class);
    	xstream.alias("com.welremex.quickbuild.repository.BaseClearcaseRepositoryFacade", BaseClearcaseRepositoryFacade.class);
    	xstream.alias("com.welremex.quickbuild.repository.CvsModuleFacade", CvsModuleFacade.class);
    	xstream.alias("com.welremex.quickbuild.repository.CvsRepositoryFacade", CvsRepositoryFacade.class);
    	xstream.alias("com.welremex.quickbuild.repository.DummyRepositoryFacade", DummyRepositoryFacade.class);
    	xstream.alias("com.welremex.quickbuild.repository.FileSystemRepositoryFacade", FileSystemRepositoryFacade.class);
    	xstream.alias("com.welremex.quickbuild.repository.PerforceModuleFacade", PerforceModuleFacade.class);
    	xstream.alias("com.welremex.quickbuild.repository.PerforceRepositoryFacade", PerforceRepositoryFacade.class);
    	xstream.alias("com.welremex.quickbuild.repository.QuickBuildModuleFacade", QuickBuildModuleFacade.class);
    	xstream.alias("com.welremex.quickbuild.repository.QuickBuildRepositoryFacade", QuickBuildRepositoryFacade.class);
    	xstream.alias("com.welremex.quickbuild.repository.StarTeamModuleFacade", StarTeamModuleFacade.class);
    	xstream.alias("com.welremex.quickbuild.repository.StarTeamRepositoryFacade", StarTeamRepositoryFacade.class);
    	xstream.alias("com.welremex.quickbuild.repository.SvnModuleFacade", SvnModuleFacade.class);
    	xstream.alias("com.welremex.quickbuild.repository.SvnRepositoryFacade", SvnRepositoryFacade.class);
    	xstream.alias("com.welremex.quickbuild.repository.TemplatedPerforceRepositoryFacade", TemplatedPerforceRepositoryFacade.class);
    	xstream.alias("com.welremex.quickbuild.repository.UCMClearcaseRepositoryFacade", UCMClearcaseRepositoryFacade.class);
    	xstream.alias("com.welremex.quickbuild.repository.VssModuleFacade", VssModuleFacade.class);
    	xstream.alias("com.welremex.quickbuild.repository.VssRepositoryFacade", VssRepositoryFacade.class);
    	xstream.alias("com.welremex.quickbuild.schedule.CronScheduleFacade", CronScheduleFacade.class);
    	xstream.alias("com.welremex.quickbuild.schedule.ManualScheduleFacade", ManualScheduleFacade.class);
    	xstream.alias("com.welremex.quickbuild.schedule.NotBuildableScheduleFacade", NotBuildableScheduleFacade.class);
    	xstream.alias("com.welremex.quickbuild.schedule.PeriodicalScheduleFacade", PeriodicalScheduleFacade.class);
    	xstream.alias("com.welremex.quickbuild.step.BuildStepFacade", BuildStepFacade.class);
    	xstream.alias("com.welremex.quickbuild.step.ChangePermissionsFacade", ChangePermissionsFacade.class);
    	xstream.alias("com.welremex.quickbuild.step.CheckoutStepFacade", CheckoutStepFacade.class);
    	xstream.alias("com.welremex.quickbuild.step.DummyStepFacade", DummyStepFacade.class);
    	xstream.alias("com.welremex.quickbuild.step.FailStepFacade", FailStepFacade.class);
    	xstream.alias("com.welremex.quickbuild.step.FixEolEofFacade", FixEolEofFacade.class);
    	xstream.alias("com.welremex.quickbuild.step.LabelPromotionStepFacade", LabelPromotionStepFacade.class);
    	xstream.alias("com.welremex.quickbuild.step.LabelStepFacade", LabelStepFacade.class);
    	xstream.alias("com.welremex.quickbuild.step.NotifyStepFacade", NotifyStepFacade.class);
    	xstream.alias("com.welremex.quickbuild.step.ParallelStepFacade", ParallelStepFacade.class);
    	xstream.alias("com.welremex.quickbuild.step.PublishStepFacade", PublishStepFacade.class);
    	xstream.alias("com.welremex.quickbuild.step.SerialStepFacade", SerialStepFacade.class);
    	xstream.alias("com.welremex.quickbuild.step.TemplateEvaluationStepFacade", TemplateEvaluationStepFacade.class);
    	xstream.alias("com.welremex.quickbuild.step.TriggerBuildStepFacade", TriggerBuildStepFacade.class);
    	xstream.alias("com.welremex.quickbuild.web.util.BackupSettingFacade", BackupSettingFacade.class);
    	xstream.alias("com.welremex.quickbuild.web.util.MigrationSettingFacade", MigrationSettingFacade.class);
    	xstream.alias("com.welremex.quickbuild.web.util.RestoreSettingFacade", RestoreSettingFacade.class);
    	xstream.alias("com.welremex.quickbuild.web.util.VisitFacade", VisitFacade.class);
    	return xstream;
	}

	private static String correctName(String name) {
		return NameValidator.correct(name);
	}
	
	private static boolean isDynamic(String str) {
		return Quickbuild.getInstance(ScriptEngine.class).interpolative(str);
	}
	
}
