/*
 * Finds commit commands in comment text, where a command is a word matched by pCommand followed by
 * issue keys matched by pIssue, optionally followed by options that start with hyphens.
 * extractCommands first checks the whole text with hasCommand. It then uses extractCommandLines to
 * cut the text into command lines, joining lines that end with a backslash. Each line goes to
 * parseCommandLine, which walks its tokens with a small state machine and yields one CommitCommand
 * per distinct issue. All commands from one line share the same action and the options that
 * parseOptions reads. Callers supply both patterns; only pParam and pSplitter are fixed here.
 */
package com.welremex.quickbuild.plugin.tracker.core.commitcomand;

import com.welremex.quickbuild.plugin.report.engine.util.CaseInsensitiveMap;
import com.welremex.quickbuild.plugin.tracker.core.utils.StringHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public class CommandParser {

    /**
     * Returns every pIssue match in the comment, trimmed and in order, keeping duplicates; a null
     * or empty comment gives an empty immutable list.
     */
    public static List<String> getMatchedIssues(String comment, Pattern pIssue) {
        if (StringUtils.isEmpty(comment))
            return Collections.emptyList();
        
        Matcher m = pIssue.matcher(comment);
        List<String> result = new ArrayList<String>();
        while (m.find()) {
            result.add(m.group().trim());
        }
        return result;
    }
    
    /**
     * Matches an option name of one or two hyphens plus word characters only at the start or after
     * whitespace, so in "fix ABC-1 --resolution fixed" it finds "--resolution" but not the hyphen
     * inside "ABC-1".
     */
    final static public Pattern pParam = Pattern.compile("(?<=^|\\s)(--|-)\\w+");

    /**
     * True only when pCommand matches and pIssue then matches somewhere after the end of that
     * first command match, so an issue key that appears only before the command does not count.
     */
    public static boolean hasCommand(String str, Pattern pCommand, Pattern pIssue) {
        if (StringUtils.isBlank(str))
            return false;
        
        Matcher m1 = pCommand.matcher(str);
        if (!m1.find())
            return false;
        
        String sub = str.substring(m1.end());
        Matcher m2 = pIssue.matcher(sub);
        return m2.find();
    }

    /**
     * Extract all commands in the text.
     * 
     * @param text
     *            the given text
     * @return all commands in the given text.
     */
    public static List<CommitCommand> extractCommands(String text, Pattern pCommand, Pattern pIssue) {
        // A quick whole-text check that spares the line splitting when no command can be present.
        if (!hasCommand(text, pCommand, pIssue))
            return Collections.emptyList();
        
        List<String> lines = extractCommandLines(text, pCommand, pIssue);
        if (lines.isEmpty())
            return Collections.emptyList();
        
        List<CommitCommand> commands = new ArrayList<CommitCommand>();
        for (String line : lines) {
            // A line that fails hasCommand, or whose tokens hold no issue key after the command
            // word, adds nothing.
            List<CommitCommand> cmdsInLine = parseCommandLine(line, pCommand, pIssue);
            commands.addAll(cmdsInLine);
        }
        
        return commands;
    }
    
    /**
     * Uses find rather than a full match, so any token that contains a comma or "and" in any case,
     * such as "Sandbox", keeps the issue list open.
     */
    static Pattern pSplitter = Pattern.compile("(,|and)", Pattern.CASE_INSENSITIVE);
    private static boolean isSplitter(String str) {
        Matcher m = pSplitter.matcher(str);
        return m.find();
    }
    
    /**
     * States of the token walk: ACTION skips tokens until the command word, ISSUE_LIST gathers
     * keys, and ISSUE_END stops the walk.
     */
    enum CommandStatus {
        ACTION, ISSUE_LIST, ISSUE_END
    }
    
    private static List<CommitCommand> parseCommandLine(String line, Pattern pCommand, Pattern pIssue) {
        if (!hasCommand(line, pCommand, pIssue))
            return Collections.emptyList();
        
        List<CommitCommand> commands = new ArrayList<CommitCommand>();
        
        Matcher m = pParam.matcher(line);
        String part1 = line;
        String part2 = "";
        // Splits at the first option, so part1 holds the command and issues and part2 holds the
        // options; with no option, part2 stays empty and the option map is empty.
        if (m.find()) {
            int pos = m.start();
            part1 = line.substring(0, pos);
            part2 = line.substring(pos);
        }
        
        String[] tokens = StringUtils.split(part1);
        CommandStatus status = CommandStatus.ACTION;

        // issues are kept in sequence
        Set<String> issues = new LinkedHashSet<String>();                   
        String action = "";
        
        for (int i = 0; i < tokens.length; i++) {
            String str = tokens[i];
            switch (status) {
            case ACTION:
                // Tokens before the command word are skipped, and the whole token that matches
                // becomes the action.
                m = pCommand.matcher(str);
                if (m.find()) {
                    action = str;
                    status = CommandStatus.ISSUE_LIST;
                }
                break;
                
            case ISSUE_LIST:
                m = pIssue.matcher(str);
                boolean found = false;
                // One token can give several keys if pIssue finds more than one in it; the
                // LinkedHashSet drops repeats but keeps first-seen order.
                while (m.find()) {
                    found = true;
                    issues.add(m.group().trim());
                }
                // With patterns matching "fixed" and "ABC-1", the line "fixed ABC-1 and ABC-2
                // because" gives ABC-1 and ABC-2, and the walk stops at "because".
                if (!found) {
                    if (!isSplitter(str)) {
                        status = CommandStatus.ISSUE_END;
                    }
                }
                break;
            }
            if (status == CommandStatus.ISSUE_END)
                break;
        }
        
        // Options are read once per line, so every command built from this line gets the same
        // option entries.
        Map<String, String> options = parseOptions(part2);
        for (String each : issues) {
            CommitCommand command = new CommitCommand();
            command.setAction(action);
            command.setIssue(each);
            command.setOptions(CaseInsensitiveMap.of(options));
            commands.add(command);
        }
        return commands;
    }

    /**
     * Each option's value is the trimmed text between the end of its name and the start of the
     * next option, and the last option takes the rest of the text; "--resolution won't fix -v"
     * gives resolution="won't fix" and v="". A repeated option keeps its last value.
     */
    private static Map<String, String> parseOptions(String text) {
        Map<String, String> options = CaseInsensitiveMap.create();
        if (StringUtils.isBlank(text))
            return options; 
        
        int pos = 0;
        String previousOption = null;
        String value = "", option;
        Matcher m = pParam.matcher(text);
        while (m.find()) {
            option = StringHelper.stripLeadingHyphens(m.group().trim());
            // An option's value is only known once the next option, or the end of the text, is
            // reached.
            if (previousOption != null) {
                value = text.substring(pos, m.start());
                options.put(previousOption, value.trim());
            }       
            previousOption = option;
            pos = m.end();
        }
        
        // When the last option name ends the text, pos equals the length and its value is empty.
        if (pos < text.length()) {
            value = text.substring(pos);
        } else {
            value = "";
        }
        if (previousOption != null) {
            options.put(previousOption, value.trim());
        }
        return options;
    }

    /**
     * Extract command lines from text. Command can be embedded in
     * multi-lines, then a trailing '\' is used as concatenating mark.
     * 
     * In case of multi-lines, we concat them and return them as one command
     * line.
     * 
     * @param text
     *            the text
     * @return command lines extracted from the given text
     */
    public static List<String> extractCommandLines(String text, Pattern pCommand, Pattern pIssue) {
        // A line counts as a command line only when its first command match starts before its
        // first issue match, and text before the command is dropped. Lines that are neither
        // command lines nor inside a continuation are ignored.
        List<String> result = new ArrayList<String>();
        String cmdLine = "";
        InputStreamReader coverter = new InputStreamReader(IOUtils.toInputStream(text));
        BufferedReader in = new BufferedReader(coverter);
        String line = "";
        try {
            boolean lineContinued = false;
            while ((line = in.readLine()) != null) {
                Matcher m = pCommand.matcher(line);
                Matcher mIssue = pIssue.matcher(line);
                
                // find command like words and then issue keys like words
                boolean cmdLineFound = m.find() && mIssue.find();
                if (cmdLineFound) {
                    // force command words in front of Issue Keys
                    cmdLineFound = m.start() < mIssue.start();
                }
                if (cmdLineFound) {
                    int pos = m.start();
                    // A new command line while a continuation is pending closes the pending one,
                    // adding the text before the new command, so "fix A-1 \", "see A-2 fix A-3"
                    // gives "fix A-1\nsee" and "fix A-3".
                    if (lineContinued && !StringUtils.isBlank(cmdLine)) {
                        cmdLine = cmdLine + "\n" + line.substring(0, pos).trim();
                        result.add(cmdLine);
                        lineContinued = false;
                    }
                    cmdLine = line.substring(m.start());
                    cmdLine = cmdLine.trim();
                    // The trailing backslash is removed and the following lines are appended until
                    // a line that does not end with one.
                    if (cmdLine.endsWith("\\")) {
                        lineContinued = true;
                        cmdLine = cmdLine.substring(0, cmdLine.length() - 1);
                    } else {
                        result.add(cmdLine.trim());
                        cmdLine = "";
                    }
                } else if (lineContinued) {
                    // This test uses the untrimmed line, so whitespace after the backslash ends
                    // the continuation.
                    if (line.endsWith("\\")) {
                        cmdLine = cmdLine + "\n" + line.substring(0, line.length() - 1).trim();
                    } else {
                        cmdLine = cmdLine + "\n" + line.trim();
                        result.add(cmdLine.trim());
                        lineContinued = false;
                        cmdLine = "";
                    }
                }
            }
            // If the text ends inside a continuation, the pending line is still returned.
            if (lineContinued && !StringUtils.isBlank(cmdLine)) {
                result.add(cmdLine);
            }
        } catch (IOException e) {
            // should be OK since we are reading in memory input stream which
            // never generate I/O error.
            return result;
        } finally {
            IOUtils.closeQuietly(in);
        }
        
        return result;
    }
}
