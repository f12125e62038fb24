/*
 * Base for consumers that read command output line by line, with a log level and encoding, and
 * then yield the changesets parsed from it.
 */
package com.welremex.quickbuild.plugin.scm.bazaar;

import com.welremex.quickbuild.log.Log;
import com.welremex.quickbuild.plugin.scm.helper.consumer.LineListConsumer;
import com.welremex.quickbuild.repositorysupport.Changeset;

import java.util.List;

public abstract class AbstractChangeLogConsumer extends LineListConsumer {

    public AbstractChangeLogConsumer(Log.LogLevel level, String encoding) {
        super(level, encoding);
    }
    
    /**
     * Each subclass supplies its own parsing of the consumed lines into changesets.
     */
    public abstract List<Changeset> getChanges();

}
