package com.welremex.quickbuild.plugin.scm.repo;

import com.google.common.base.Strings;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.execution.Commandline;
import com.welremex.quickbuild.execution.SecretMasker;
import com.welremex.quickbuild.plugin.scm.git.GitPluginSetting;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

/**
 * Builder for git command lines; each method appends arguments and returns this so calls can be
 * chained.
 */
public class GitCommand extends Commandline {
    public GitCommand() {
        setExecutable(getGitPath());
    }

    /**
     * Falls back to plain "git", resolved from the search path, when no executable is configured
     * in the git plugin setting.
     */
    static String getGitPath() {
        GitPluginSetting setting = GitPluginSetting.get();
        String path = setting.getGitExePath();
        if (StringUtils.isEmpty(path))
            path = "git";
        return path;
    }

    /**
     * Progress output is suppressed only when debug logging is off.
     */
    GitCommand quiet() {
        if (!Context.getLogger().isDebugEnabled())
            addArgLine("--quiet");
        return this;
    }
    
    /**
     * Nothing is added for a null or empty branch, so git uses the remote's default branch.
     */
    GitCommand branch(String branch) {
        if (!Strings.isNullOrEmpty(branch)) {
            addArgLine("-b").addArgValue(branch);
        }
        return this;
    }

    /**
     * The masker is installed only when a descriptive url is given. It replaces every occurrence
     * of the real url in command output.
     */
    GitCommand urlFor(final String url, final String descriptiveUrl) {
        addArgValue(url);
        if (!StringUtils.isEmpty(descriptiveUrl)) {
            // show the descriptive url instead of the real one in command output
            setSecretMasker(new SecretMasker() {

                public String mask(String message) {
                    return StringUtils.replace(message, url, descriptiveUrl);
                }
                
            });
        }
        return this;    	
    }
    
    GitCommand subcommand(String subcmd) {
        addArgLine(subcmd);
        quiet();
        return this;
    }

    /**
     * Clone a repo into a local path.
     * 
     * @param fetchUrl
     *            The url for cloning.
     * @param descriptiveUrl
     *            A descriptive url for display, can be <tt>null</tt> in which case
     *            the clone url is displayed. 
     * @param destPath
     *            The path to clone the repo to.
     * @param branch
     *            The branch to be cloned. Can either be branch name like
     *            <tt>master</tt>, or tag name like <tt>refs/tags/r1.1.1</tt>.
     *            Not passed to git if empty.
     * @param
     * 			  subModule
     * 			  Indicates if you should clone submodules.
     */
    public GitCommand clone(String fetchUrl, String descriptiveUrl, String destPath, String branch, boolean subModule) {
        // Options go before the url and the destination path, because git clone takes the
        // repository and then the directory last.
        subcommand("clone");
        if (subModule) {
            addArgLine("--recursive");
        }
        branch(branch);
        urlFor(fetchUrl, descriptiveUrl);
        addArgValue(destPath);
        return this;
    }
    
    public GitCommand fetch() {
    	return subcommand("fetch");
    }
    
    public GitCommand fetch(String refspec) {
    	fetch().addArgValue(refspec);
    	return this;
    }

    /**
     * -f forces removal, -d also removes untracked directories and -x also removes ignored files.
     */
    public GitCommand clean() {
        addArgLine("clean -fdx");
        quiet();
        return this;
    }
    
    /**
     * Merge the specified revision into local working area.
     * 
     * @param revspec
     *            Anything that can be used to specify a revision, for instance: 
     *            branch name, tag name, or commit sha of the revision to merge.
     */
    public GitCommand merge(String revspec) {
    	subcommand("merge").addArgValue(revspec);
    	return this;
    }
    
    public GitCommand push(String pushUrl, String descriptiveUrl, String refspec) {
        subcommand("push");
        urlFor(pushUrl, descriptiveUrl);
        if (!StringUtils.isEmpty(refspec)) {
            addArgValue(refspec);
        }
        return this;
    }
    
    /**
     * -f discards local changes that would block the checkout.
     */
    public GitCommand checkout(String refspec) {
        subcommand("checkout").addArgLine("-f").addArgValue(refspec);
        return this;
    }
    
    /**
     * --init sets up submodules not yet initialized, and --recursive also updates nested
     * submodules.
     */
    public GitCommand updateSubModules() {
        addArgLine("submodule update --init --recursive");
        return this;    	
    }
    
    /**
     * Options such as a scope flag are placed before the property name; the value is passed as a
     * single argument.
     */
    public GitCommand config(String options, String property, String value) {
        addArgLine("config");
        if (!Strings.isNullOrEmpty(options))
            addArgLine(options);
        addArgLine(property).addArgValue(value);
        return this;
    }
    
    /**
     * Create a tag pointing to the specified revision. The comment parameter is
     * needed so that git tag is an annotated tag. That is, the git
     * author/committer will be shown in tag info.
     */
    public GitCommand tagLocal(String revspec, String tagName, String comment) {
        // -f replaces an existing tag with the same name. -m takes the next value as the message,
        // so the comment must be added before the tag name and revision.
        addArgLine("tag -a -f -m");
        String actualComment;
        // Git needs a message for an annotated tag, so an empty comment becomes e.g. "Tag for
        // revision abc123".
        if (StringUtils.isEmpty(comment))
            actualComment = "Tag for revision " + revspec; 
        else
            actualComment = comment;
        addArgValue(actualComment);
        addArgValue(tagName);
        addArgValue(revspec);
        return this;
    }
    
    /**
     * Push tags to remote repository designated by the push url. For this
     * operation to work, local tags should have been created.
     */
    public GitCommand tagRemote(String pushUrl, String descriptiveUrl) {
    	// Only tags that already exist locally are pushed; see tagLocal.
    	subcommand("push").addArgLine("--tags");
        return urlFor(pushUrl, descriptiveUrl);
    }

    /**
     * Create a local branch based on a specific revision.
     * 
     * @param branchName
     *     Name of the branch.
     * @param revspec
     *     Specify which revision the branch should be based upon.
     */
	public GitCommand branchLocal(String branchName, String revspec) {
		// --track makes the new branch track revspec when it names a remote branch.
		subcommand("checkout").addArgLine("--track -b").addArgValue(branchName).addArgValue(revspec);
		return this;
	}
	
	/**
	 * Latest revision before or equal to the date specified will be returned. 
	 */
	public GitCommand revision(Date date) {
		// Prints only the hash of the newest matching commit. With a null date no limit is added,
		// and the newest commit is returned.
		addArgLine("log -1 --pretty=%H");
		return until(date);
	}
	
	public GitCommand revision(String revspec) {
		addArgLine("log -1 --pretty=%H").addArgValue(revspec);
		return this;
	}
    
    /**
     * size 10 adds "-10" to limit output to ten commits; zero or less means no limit. A null or
     * empty revspec logs from HEAD.
     */
    private GitCommand log(String revspec, int size) {
		addArgLine("log --name-status --pretty=raw");
		
		if (!Strings.isNullOrEmpty(revspec))
			addArgValue(revspec);
		
		if (size > 0)
			addArgLine("-" + size);
		
		return this;
    }

	public static String DATE_FMT = "yyyy-MM-dd HH:mm:ss";
	
	/**
	 * A new formatter is made on each call because SimpleDateFormat is not thread-safe. Dates are
	 * formatted in the JVM default time zone, and a null date adds nothing.
	 */
	GitCommand since(Date since) {
		SimpleDateFormat fmt = new SimpleDateFormat(DATE_FMT);
		if (since != null) {
			addArgLine("--since=\"" + fmt.format(since) + "\"");
		}
		return this;
		
	}
	
	GitCommand until(Date until) {
		SimpleDateFormat fmt = new SimpleDateFormat(DATE_FMT);
		if (until != null) {
			addArgLine("--until=\"" + fmt.format(until) + "\"");
		}
		return this;
	}
	
	/**
	 * Show changes committed between since and until.
	 */
	public GitCommand log(Date since, Date until) {
		return log(since, until, 0);
	}
	
	/**
	 * Show changes committed between since and until, with the 
	 * results limited to <tt>size</tt> number of revisions.
	 */
	public GitCommand log(Date since, Date until, int size) {
		// the size limit is placed before the since/until options
		return log(null, size).since(since).until(until);
	}
	
	/**
	 * Uses git's "rev:path" syntax, e.g. "HEAD:src/A.java", to print the file content at that
	 * revision.
	 */
	public GitCommand show(String path, String revspec) {
		addArgLine("show").addArgValue(revspec + ":" + path);
		return this;
	}

}
