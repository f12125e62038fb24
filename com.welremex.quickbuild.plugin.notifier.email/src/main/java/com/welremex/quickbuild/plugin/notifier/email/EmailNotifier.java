/*
 * Delivers build notifications and node alert reports by email, using the Email and Email CC
 * channels to split recipients into To and CC lists. Each notify variant turns users into
 * comma-joined address lists through getEmailList. It then passes the subject, the body and the
 * mail server setting from getEmailSetting to MiscUtils.sendMail. Build notifications render the
 * configuration's EmailNotificationTemplate inside a pushed build context and attach files matched
 * under the publish directory. Node alert reports render the plugin's alerts template with the
 * event exposed as report.
 */
package com.welremex.quickbuild.plugin.notifier.email;

import com.google.common.collect.Lists;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.ScriptEngine;
import com.welremex.quickbuild.entitymanager.AlarmManager;
import com.welremex.quickbuild.entitymanager.SettingManager;
import com.welremex.quickbuild.event.NodeAlertEvent;
import com.welremex.quickbuild.extensionpoint.Notifier;
import com.welremex.quickbuild.model.Alert;
import com.welremex.quickbuild.model.Build;
import com.welremex.quickbuild.model.User;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.setting.system.EmailSetting;
import com.welremex.quickbuild.util.EasyList;
import com.welremex.quickbuild.util.FileUtils;
import com.welremex.quickbuild.util.MiscUtils;
import com.welremex.quickbuild.util.StringUtils;
import com.welremex.quickbuild.util.VelocityUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EmailNotifier extends Notifier {

	/**
	 * The owning plugin, used to look up the configuration's template setting.
	 */
	private EmailPlugin plugin;

	public EmailNotifier(EmailPlugin plugin) {
		this.plugin = plugin;
	}

    private String getEmailList(Set<User> users) {
        Set<String> emailList = new HashSet<>();
        
        for (User user: users) {
        	String email;
        	if (ScriptEngine.instance.interpolative(user.getEmail())) {
        		if (!SecurityHelper.isScriptAllowed(user))
        			throw new QuickbuildException("Email of user '" + user.getName() + "' contains script " 
        		+ "however this user is not allowed to create scripts.");
        		email = ScriptEngine.instance.interpolate(user.getEmail(), Context.buildEvalContext(user, null));
        	} else {
        		email = user.getEmail();
        	}
        	if (StringUtils.isBlank(email)) {
        		Context.getLogger().warn("Can not send email notification to user '" + user.getName() + "': email not specified.");
        	} else {
                emailList.addAll(StringUtils.splitAndTrim(email));
        	}
        }
        
        if (!emailList.isEmpty())
        	return StringUtils.join(emailList, ",");
        else
        	return null;
    }

    /**
     * Throws a QuickbuildException instead of returning null, so sendMail is reached only with a
     * configured mail server.
     */
    private EmailSetting getEmailSetting() {
    	EmailSetting emailSetting = SettingManager.instance.getEmailSetting();
    	if (emailSetting == null) {
    		throw new QuickbuildException("Can not send notification through email as mail server is not configured. "
					+ "To configure mail server, please login as administrator and open page Administration/Email Setting");
    	}
    	return emailSetting;
    }

    @Override
	public List<String> getChannelNames() {
		// These names are the keys that each notify method reads from the users map.
		return EasyList.create("Email", "Email CC");
	}

	@Override
    public void notify(Map<String, Set<User>> users, Build build) {
		// Pushing the build makes Context.getConfiguration and buildEvalContext refer to this
		// build; the finally block pops it even when sending fails.
		Context.push(build);
		try {
	    	ScriptEngine scriptEngine = Quickbuild.getInstance(ScriptEngine.class);
	    	EmailNotificationTemplate template = (EmailNotificationTemplate) plugin.findConfigurationSetting(Context.getConfiguration(), true);
	    	
	    	// When no template is found for the configuration, one with the default subject and
	    	// body and no attachments is used.
	    	if (template == null)
	    		template = scriptEngine.installInterpolator(new EmailNotificationTemplate());
	    	
	        Set<User> toUsers = users.get("Email");
	        Set<User> ccUsers = users.get("Email CC");
	    	
	    	String toEmailList = null;
	    	String ccEmailList = null;
	        if (toUsers != null)
	        	toEmailList = getEmailList(toUsers);
	    	if (ccUsers != null)
	    		ccEmailList = getEmailList(ccUsers);
	       
	    	// Only regular files are kept, so directories matched by a pattern are skipped. Each
	    	// srcPath is resolved against the publish directory, so the default "artifacts" points
	    	// at the artifacts folder under it.
	    	Collection<File> attachments = new ArrayList<>();
	    	for (Attachment attachment: template.getAttachments()) {
	    		File baseDir = FileUtils.resolvePath(build.getPublishDir(), attachment.getSrcPath());
		    	for (File file: FileUtils.listFiles(baseDir, attachment.getFilePatterns())) {
		    		if (file.isFile())
		    			attachments.add(file);
		    	}
	    	}
	        
	        // Mail goes out only if at least one list is non-blank. The body is evaluated with the
	        // template's eval context and with the publish directory as an extra resource path,
	        // and it is sent as HTML.
	        if (StringUtils.isNotBlank(toEmailList) || StringUtils.isNotBlank(ccEmailList)) {
	        	MiscUtils.sendMail(toEmailList, ccEmailList, template.getEmailSubject(), 
		        		VelocityUtils.evalTemplate(template.getEmailBody(), Context.buildEvalContext(template, null), 
		        				Lists.newArrayList(build.getPublishDir().getAbsolutePath())), 
		        				attachments, getEmailSetting(), "text/html");
	        }
		} finally {
			Context.pop();
		}
    }
	
	@SuppressWarnings("deprecation")
	@Deprecated
	public void notify(Map<String, Set<User>> users, Alert alert) {
        // Legacy alert path: the subject reads "[priority] subject on trigger", and the alert's
        // string form is sent as plain text with no attachments.
        Set<User> toUsers = users.get("Email");
        Set<User> ccUsers = users.get("Email CC");
        
        String toEmailList = null;
        String ccEmailList = null;
        if (toUsers != null)
        	toEmailList = getEmailList(toUsers);
        if (ccUsers != null)
        	ccEmailList = getEmailList(ccUsers);
        
        String subject = "[" + alert.getPriority() + "] " + alert.getSubject() + " on " + alert.getTrigger();
        MiscUtils.sendMail(toEmailList, ccEmailList, subject, alert.toString(), new ArrayList<>(), getEmailSetting(), "text/plain");
	}

	@Override
	public void notify(NodeAlertEvent event) {
		// Returns early when no users are registered for this notifier, before the mail server
		// setting is checked.
		Map<String, Set<User>> users = AlarmManager.instance.getNotifierUsers(this);
		if (users.isEmpty())
			return;
      
        Set<User> toUsers = users.get("Email");
        Set<User> ccUsers = users.get("Email CC");
        
        String toEmailList = null;
        String ccEmailList = null;
        if (toUsers != null)
        	toEmailList = getEmailList(toUsers);
        if (ccUsers != null)
        	ccEmailList = getEmailList(ccUsers);
        
        // For example, an event from node agent1:8811 that carries three alerts gives "Alert
        // report - agent1:8811 [3 alerts]".
        String subject = "Alert report - " + event.getNodeAddress() + " [" + event.getAlerts().size() + " alerts]";
		
		// The template text is loaded once by EmailPlugin's constructor, and the event is exposed
		// to it under the name report.
		String template = EmailPlugin.getInstance().getAlertsTemplate();
		Map<String, Object> map = new HashMap<>();
		map.put("report", event);
		String content = VelocityUtils.evalTemplate(template, map);
		
        MiscUtils.sendMail(toEmailList, ccEmailList, subject, content, new ArrayList<>(), getEmailSetting(), "text/html");
	}

}
