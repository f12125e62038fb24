/*
 * Holds one parsed commit command: an action word, one issue key, an optional date and committer,
 * and a map of options. Equality and hashing both use the getCommandLine text, so the date and the
 * committer play no part in them. The action is lower-cased in that text, so two commands that
 * differ only in the case of the action compare equal.
 */
package com.welremex.quickbuild.plugin.tracker.core.commitcomand;

import com.welremex.quickbuild.plugin.report.engine.util.CaseInsensitiveMap;

import java.util.Date;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.hibernate.internal.util.compare.EqualsHelper;

public class CommitCommand {
    
    private Date date;
    private String action;
    
    private String issue;
    
    private String committer;
    
    /**
     * Options are case-insensitive.
     */
    private Map<String, String> options = CaseInsensitiveMap.create();
    
    public CommitCommand() {
    }
    
    public CommitCommand(String issue, String action) {
        this.issue = issue;
        this.action = action;
    }

    public CommitCommand(String issue, String action, Date date) {
        this.issue = issue;
        this.action = action;
        this.date = date;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getIssue() {
        return issue;
    }

    public void setIssue(String issue) {
        this.issue = issue;
    }
    
    public Map<String, String> getOptions() {
        return options;
    }

    /**
     * Replaces the map reference, so later addOption calls write into the map passed here.
     */
    public void setOptions(Map<String, String> options) {
        this.options = options;
    }
    
    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getCommitter() {
        return committer;
    }

    public void setCommitter(String user) {
        this.committer = user;
    }

    /**
     * Return option value.
     * 
     * @param option
     *            the option
     * @return current value of the option, null is returned if the option is
     *         not found.
     */
    public String getOptionValue(String option) {
        return options.get(option);
    }
    
    /**
     * An option stored with an empty value, such as a flag parsed from "-v", counts as present;
     * only a missing or null value counts as absent.
     */
    public boolean hasOption(String option) {
        return getOptionValue(option) != null;
    }

    /**
     * Add option for this command.
     * 
     * @param opt
     *            the option
     * @param value
     *            the value of the option
     */
    public void addOption(String opt, String value) {
        options.put(opt, value);
    }
    
    /**
     * Writes each option as "--name value " with double quotes escaped by a backslash, so
     * {resolution: say "x"} gives `--resolution say \"x\" `; an empty or null value leaves two
     * spaces after the name.
     */
    public String getOptionsString() {
        StringBuffer sb = new StringBuffer();
        for (String opt: options.keySet()) {
            sb.append("--").append(opt).append(" ");
            String v = options.get(opt);
            if (!StringUtils.isEmpty(v)) {
                // replace double quote to make it OK with command line
                v = StringUtils.replace(v, "\"", "\\\"");
                sb.append(v);
            }
            sb.append(" ");
        }
        return sb.toString();
    }
        
    /**
     * The action must be set before this is called, since it is lower-cased; action "Fixed", issue
     * "ABC-1" and {resolution: fixed} give "fixed ABC-1 --resolution fixed ".
     */
    public String getCommandLine() {
        StringBuffer sb = new StringBuffer();
        sb.append(action.toLowerCase()).append(" ");
        if (!StringUtils.isEmpty(issue))
            sb.append(issue).append(" ");
        sb.append(getOptionsString());
        return sb.toString();
    }
    
    @Override
    public String toString() {
        return getCommandLine();
    }
    
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CommitCommand))
            return false;
        
        CommitCommand rhs = (CommitCommand) obj;
        // toString never returns null, so this compares the two command lines as text.
        return EqualsHelper.equals(this.toString(), rhs.toString());
    }
    
    @Override
    public int hashCode() {
        // Hashes the same text that equals compares, so the two stay consistent.
        return toString().hashCode();
    }
    
    /**
     * A readable listing for diagnostics that, unlike toString, includes the date and shows option
     * values without escaping.
     */
    public String dump() {
        StringBuffer sb = new StringBuffer();
        sb.append("Action: ").append(action).append("\n")
        .append("Issue: ").append(issue).append("\n")
        .append("Date: ").append(date).append("\n");
        
        sb.append("Params:\n");
        for (String opt: options.keySet()) {
            sb.append(opt).append(": ").append(options.get(opt)).append("\n");
        }
        return sb.toString();
    }
}
