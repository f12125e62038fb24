/*
 * Holds a user-configured commit command definition: a name that is searched for in commit
 * comments and free text of preset attributes. The editor and scripting annotations expose the two
 * values, with getCommand marked @NotEmpty. getCommandOptions turns the attributes text into an
 * option map through StringHelper on each call, so a change to the text shows in the next call.
 */
package com.welremex.quickbuild.plugin.tracker.core.commitcomand;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.plugin.tracker.core.utils.StringHelper;

import java.io.Serializable;
import java.util.Map;

import org.hibernate.validator.constraints.NotEmpty;

public class CommitCommandDef implements Serializable {
    
    private static final long serialVersionUID = 1L;

    private String commandName;

    private String attributesText;

    public CommitCommandDef() {
    }
    
    public CommitCommandDef(String command, String attributesText) {
        this.commandName = command;
        this.attributesText = attributesText;
    }
    
    /**
     * The property is exposed as "command" through these accessors, even though the field is named
     * commandName; the order values 200 and 300 set the editor order of the two properties.
     */
    @Editable(order=200, name="Command Name", 
            description="Define name the commit command which will be searched in SCM commit comments. <br/>" +
                        "<strong>NOTE:</strong><br/>" +
                        "Commit command name is case-insensitive.")
    @Scriptable
    @ScriptApi("Get name of the commit command.")
    @NotEmpty
    public String getCommand() {
        return commandName;
    }

    public void setCommand(String command) {
        this.commandName = command;
    }

    @Editable(order=300, name="Preset Attributes", description="Specify preset attributes of issue/ticket when the command is processed.")
    @Scriptable
    public String getAttributesText() {
        return attributesText;
    }

    public void setAttributesText(String attributesText) {
        this.attributesText = attributesText;
    }
    
    public Map<String, String> getCommandOptions() {
        return StringHelper.getOptionsFromDefinition(getAttributesText());
    }
}
