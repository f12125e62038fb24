/*
 * Drives the repo command line tool for a repository's working directory. doSync syncs an existing
 * checkout; otherwise it first creates the working directory and runs repo init, then syncs.
 * reposync builds a sync command with a parallel job count and an optional local-only or
 * network-only flag. repoinit points the workspace at the manifest url, branch and optional file.
 * Both run through the inherited run method with consumers that log output at info level.
 */
package com.welremex.quickbuild.plugin.scm.repo;

import com.google.common.base.Strings;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.log.Log;
import com.welremex.quickbuild.plugin.scm.helper.ScmCli;
import com.welremex.quickbuild.plugin.scm.helper.consumer.LoggerConsumer;
import com.welremex.quickbuild.util.FileUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RepoCli extends ScmCli<RepoCli, RepoRepository, RepoCommand> {
    public RepoCli(RepoRepository repository) {
        super(repository, "UTF-8");
    }

    @Override
    protected RepoCommand createCommand() {
        return new RepoCommand(repository);
    }

    protected void doSync() {
        if (repository.exists()) {
        	reposync(SyncType.BOTH);
        } else {
        	FileUtils.createDir(getWorkingDir());
        	repoinit();
        	reposync(SyncType.BOTH);
        }
    }

    public static enum SyncType {
        LOCAL_ONLY, NETWORK_ONLY, BOTH
    }

    /**
     * Matches checkout progress lines such as "Checking out files: 42% (21/50)"; find is used, so
     * the text may sit anywhere within a line.
     */
    static Pattern pPercent = Pattern.compile("Checking out files: \\d+% \\(\\d+/\\d+\\)");

    public RepoCli reposync(SyncType syncType) {
        Context.getLogger().info("Syncing repo repository ...");

        RepoCommand cmd = new RepoCommand(getRepository());
        int jobNumber = repository.getJobNumber();
        // A job number of zero or less falls back to 5, so a setting of 0 yields "sync -f -j5".
        if (jobNumber <= 0)
            jobNumber = 5;
        cmd.addArgLine("sync").addArgLine("-f -j" + jobNumber);
        switch (syncType) {
        case LOCAL_ONLY:
            cmd.addArgLine("-l");
            break;
        case NETWORK_ONLY:
            cmd.addArgLine("-n");
            break;
        // BOTH adds no flag, so the sync does both the network fetch and the local checkout.
        default:
            break;
        }

        // Adds --quiet only when debug logging is off.
        cmd.quiet();
        // progress lines of the checkout are left out of the log
        return run(cmd, LoggerConsumer.infoConsumer(), new LoggerConsumer(Log.LogLevel.INFO, "UTF-8") {

            @Override
            public void consume(String line) {
                // Blank lines are dropped before the progress pattern is tried; everything else
                // that is not a progress line reaches the info log.
                if (Strings.isNullOrEmpty(line))
                    return;
                Matcher m = pPercent.matcher(line);
                if (m.find())
                    return;
                super.consume(line);
            }
            
        });
    }

    /**
     * Runs <code>repo init</code> with the manifest url, the manifest branch
     * (<tt>master</tt> if not specified) and the manifest file name if specified.
     */
    public RepoCli repoinit() {
        Context.getLogger().info("Initializing repo repository ...");
        RepoCommand cmd = createCommand();
        cmd.addParameter("init -u", repository.getActualManifestUrl(false), 
        		repository.getActualManifestUrl(true));
        
        String branch = repository.getManifestBranch();
        // A null or empty manifest branch falls back to master. The -m option is added only when a
        // manifest file name is set.
        if (Strings.isNullOrEmpty(branch))
            branch = "master";
        cmd.addParameter("-b", branch);
        String fileName = repository.getManifestFileName();
        if (!Strings.isNullOrEmpty(fileName))
            cmd.addParameter("-m", fileName);
        cmd.quiet();
        return run(cmd, LoggerConsumer.infoConsumer(), LoggerConsumer.infoConsumer());
    }

}
