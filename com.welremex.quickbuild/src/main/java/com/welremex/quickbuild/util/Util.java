/*
 * Gives scripts one helper object whose methods mostly forward to static helpers for dates, files,
 * strings and mail, or run an external command. The formatting methods turn a null input into the
 * HTML space "&nbsp;", so an empty table cell still renders. The command methods parse the command
 * string into a Commandline, run it, and pass the output lines to LineConsumer objects. The two
 * Velocity methods each build a fresh engine and a context made of this object's evaluation
 * context plus the shared tools from VelocityUtils. The class has no fields, so calls share no
 * state and can come in any order.
 */
package com.welremex.quickbuild.util;

import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.entitymanager.SettingManager;
import com.welremex.quickbuild.execution.Commandline;
import com.welremex.quickbuild.execution.LineConsumer;
import com.welremex.quickbuild.log.VelocityLogger;
import com.welremex.quickbuild.setting.system.EmailSetting;

import java.io.File;
import java.io.Serializable;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

@ScriptApi
public class Util {
    
	@ScriptApi("Format duration as H:m:s. The passed param should be milli-seconds.")
    public String formatDuration(long durationMillis) {
		return DateUtils.formatDuration(durationMillis);
	}
	
	@ScriptApi("Format date to be suitable for display in html according to date format setting in QuickBuild. A html space "
	        + "(<em>&nbsp;</em>) will be returned if the date param is null.")
	public String formatDate(Date date) {
        if (date != null)
          return DateUtils.formatDateTime(date);
        else 
        	return "&nbsp;";
    }
    
	@ScriptApi("Format local date with specified pattern")
	public String formatLocalDate(LocalDate localDate, String pattern) {
		// The pattern is compiled by DateTimeFormatter.ofPattern on every call, so a malformed
		// pattern fails with IllegalArgumentException only when a non-null date is formatted.
		if (localDate != null)
			return localDate.format(DateTimeFormatter.ofPattern(pattern));
		else
			return "&nbsp;";
	}

	@ScriptApi("Format specified date using specified pattern.")
	public String formatDate(Date date, String pattern) {
        // A new SimpleDateFormat is built per call, so no formatter instance is shared between
        // concurrent callers.
        if (date != null)
          return new SimpleDateFormat(pattern).format(date);
        else 
        	return "&nbsp;";
    }

	@ScriptApi("Read portion of the file around specified pattern with specified range. The second param should be a Java "
			+ "pattern matching lines of the file, and the third param should be a range indicating how many lines (both before "
			+ "and after) around the matched line should be read.")
	public String readFileAsString(File file, String pattern, int range) {
		return FileUtils.readFileAsString(file, pattern, range);
	}
	
	@ScriptApi("Read file content as string.")
	public String readFileAsString(File file) {
		return FileUtils.readFileAsString(file);
	}
	
	@ScriptApi("Format specified string to be suitable for display in html. The line break character will be replaced "
            + "with <em>&lt;br&gt;</em>. Null string is acceptable and <em>&nbsp;</em> will be returned in that case.")
    public String formatString(String string) {
        if (string != null)
          return StringUtils.formatAsHtml(string);
        else
          return "&nbsp;";
    }
    
	@ScriptApi("Format error message to be suitable for display in html. If the message is of multiple lines, "
			+ "second lines will be padded with white spaces at the beginning.")
	@Deprecated
    public String formatErrorMessage(String errorMessage) {
    	// This always throws, so any script still calling it fails with a message pointing to
    	// formatString.
    	throw new QuickbuildException("util.formatErrorMessage() is deprecated, please use util.formatString() instead.");
    }    

	@ScriptApi("Encrypt specified string. Null will be returned if a null string is passed as parameter.")
    public String encrypt(String plain) {
    	return StringUtils.encrypt(plain);
    }
    
	@ScriptApi("Decrypt specified string. Null will be returned if a null string is passed as parameter.")
	public String decrypt(String secret) {
    	return StringUtils.decrypt(secret);
    }
    
	@ScriptApi("Get calendar object from which year, month and day can be retrieved.")
	public SimpleCalendar getCalendar() {
		return new SimpleCalendar();
	}
	
	@ScriptApi("Execute specified command and get the output. Multiple lines of output are separated by line terminators. "
	        + "The string param is the command to execute. The command should be composed of an executable part and "
	        + "optionally several parameters part separated by spaces. If the execution part or param parts themselves "
	        + "contain spaces, they should be quoted. For example: "
	        + "<em>util.readOutput(\"/path/to/command \\\"param1 with space\\\" \\\"param2 with space\\\"\")</em>")
	public String readOutput(String command) {
		// Passes null for both the working directory and the encoding; the three-argument overload
		// does the work.
		return readOutput(command, null, null);
	}

	@ScriptApi("Execute specified command and get output with specified encoding")
	public String readOutput(String command, String encoding) {
		return readOutput(command, null, encoding);
	}

	@ScriptApi("Execute specified command and get the output. The first param is the command to execute, and "
			+ "the second param is working directory of the command. The command should be composed of an executable part "
			+ "and optionally several parameters part separated by spaces. If the execution part or param parts themselves "
			+ "contain spaces, they should be quoted. For example: "
			+ "<em>util.readOutput(\"/path/to/command \\\"param1 with space\\\" \\\"param2 with space\\\"\")</em>")
	public String readOutput(String command, File workingDir) {
		return readOutput(command, workingDir, null);
	}
		
	@ScriptApi("Execute specified command in specified working directory and get output with specified encoding")
	public String readOutput(String command, File workingDir, String encoding) {
		// The command string is split into the executable and its parameters by Commandline, which
		// applies the quoting described in the annotation.
		Commandline cmdline = new Commandline(command);
		
		// The buffer is final because the anonymous consumer below captures it.
		final StringBuffer buffer = new StringBuffer();
		// Each line given to the anonymous consumer is logged at debug and appended with "\n"; the
		// WarnLogger is the second consumer. checkReturnCode is chained onto the execution result
		// before the buffer is read, so an exception it raises means no output is returned.
		cmdline.execute(workingDir, new LineConsumer(encoding) {

			@Override
			public void consume(String line) {
				Context.getLogger().debug(line);
				buffer.append(line).append("\n");
			}
			
		}, new LineConsumer.WarnLogger()).checkReturnCode();
		// The trim drops the newline appended after the last line, as well as leading and trailing
		// whitespace of the whole output; lines "a" and "b" give "a\nb\n", which becomes "a\nb".
		return buffer.toString().trim();
	}

	@ScriptApi("Execute specified command and get the command return code. The string param is the command to execute. The command should be composed of an executable part and "
			+ "optionally several parameters part separated by spaces. If the execution part or param parts themselves "
			+ "contain spaces, they should be quoted. For example: "
			+ "<em>util.execute(\"/path/to/command \\\"param1 with space\\\" \\\"param2 with space\\\"\")</em>")
	public int execute(String command) {
		return execute(command, null);
	}
	
	@ScriptApi("Execute specified command and get the command return code. The first param is the command to execute and"
			+ " the second param is the working directory for the command. The command should be composed of an executable part and "
			+ "optionally several parameters part separated by spaces. If the execution part or param parts themselves "
			+ "contain spaces, they should be quoted. For example: "
			+ "<em>util.execute(\"/path/to/command \\\"param1 with space\\\" \\\"param2 with space\\\"\")</em>")
	public int execute(String command, File workingDir) {
		Commandline cmdline = new Commandline(command);
		// Unlike readOutput, the return code is handed back to the caller unchecked, and the
		// output is only logged through DebugLogger.
		return cmdline.execute(workingDir, new LineConsumer.DebugLogger(), new LineConsumer.WarnLogger()).getReturnCode();
	}
	
	@ScriptApi("Get file object of specified path")
	public File getFile(String path) {
		// Building a File object does not touch the filesystem, so the path need not exist.
		return new File(path);
	}
	
	@ScriptApi("Delete specified directory.")
	public void deleteDir(File dir) {
		FileUtils.deleteDir(dir);
	}
	
	@ScriptApi("Delete specified file.")
	public void deleteFile(File file) {
		FileUtils.deleteFile(file);
	}
	
	@ScriptApi("Delete files matching specified patterns (2nd param) from specified directory (1st param)."
			+ " Refer to <a href=\"$docroot/File+Pattern+Reference\" target=\"_blank\">the file patterns reference</a> for details of the file patterns.")
	public void deleteFiles(File dir, String patterns) {
		FileUtils.deleteFiles(dir, patterns);
	}
	
	@ScriptApi("Clean specified directory.")
	public void cleanDir(File dir) {
		FileUtils.cleanDir(dir);
	}
	
	@ScriptApi("Join values of specified collection with comma character.")
	public String join(Collection<String> collection) {
		return StringUtils.join(collection);
	}
	
	@ScriptApi("Split specified string into a list of strings using new line or comma character as separator.")
	public List<String> split(String joined) {
		return StringUtils.splitAndTrim(joined);
	}
	
	@ScriptApi("Copy file. The first argument represents the file to be copied, and the second argument represents the " +
	""
			+ "destination file.")
	public void copyFile(File from, File to) {
		FileUtils.copyFile(from, to);
	}
	
	@ScriptApi("Copy directory. The first argument represents the directory to be copied, and the second argument " +
            "represents "
			+ "the destination directory.")
	public void copyDir(File from, File to) {
		FileUtils.copyDir(from, to);
	}
	
	@ScriptApi("Assign an unique integer identifier for path of specified file.")
	public Long assignIdFor(File file) {
		return FileUtils.assignIdFor(file);
	}
	
	@ScriptApi("Convert an object to string.")
	public String obj2string(Serializable obj) {
		return StringUtils.obj2string(obj);
	}
	
	@ScriptApi("Convert a string to object.")
	public Serializable string2obj(String string) {
		return StringUtils.string2obj(string);
	}

	@ScriptApi("Send email to specified address. The first parameter is email addresses as toList, the second " +
			"parameter is email addresses as ccList (can be null), the third parameter is " +
			"subject, and the last parameter is body. For instance: " +
			"sendMail(&quot;someone@example.com&quot;, null, &quot;subject&quot;, &quot;body&quot;)")
	public void sendMail(String toList, String ccList, String subject, String body) {
		// SettingManager.instance is the shared manager; a null email setting means no mail server
		// has been configured, which is reported as an error with setup instructions.
		EmailSetting emailSetting = SettingManager.instance.getEmailSetting();
		if (emailSetting == null) {
			throw new QuickbuildException("Can not send email as mail server is not configured. To configure mail server, " +
					"please login as administrator and open page Administration/Email Setting");
		}
		// Mail from scripts never carries attachments, and the body is always sent as text/html.
		Collection<File> attachments = new ArrayList<>();
		MiscUtils.sendMail(toList, ccList, subject, body, attachments, emailSetting, "text/html");
	}

	@ScriptApi("Evaluate specified string as velocity template and return evaluation result")
	public String evalVelocityTemplate(String template) {
		try {
			// A new engine is created and initialised on every call with the VelocityLogger
			// attached; init must run before evaluate.
			VelocityEngine engine = new VelocityEngine();
			engine.setProperty("runtime.log.logsystem", new VelocityLogger());
			engine.init();

			StringWriter writer = new StringWriter();
			// The context copies this object's evaluation context and then adds the shared tools,
			// so a tool name such as "date" overrides a context entry with the same key.
			VelocityContext context = VelocityUtils.buildEvalContext(Context.buildEvalContext(this, null));
			// "velocity" is the log tag the engine uses when it reports problems with this
			// template.
			engine.evaluate(context, writer, "velocity", template);
			return writer.toString();
		} catch (Exception e) {
			// Any failure, including template parse errors, is wrapped with a uniform message.
			throw ExceptionUtils.wrapException("Failed to evaluate Velocity template.", e);
		}
	}
	
	@ScriptApi("Evaluate specified file as velocity template and return evaluation result")
	public String evalVelocityTemplate(File file) {
		try {
			VelocityEngine engine = new VelocityEngine();
			engine.setProperty("runtime.log.logsystem", new VelocityLogger());
			engine.init();

			StringWriter writer = new StringWriter();
			VelocityContext context = VelocityUtils.buildEvalContext(Context.buildEvalContext(this, null));
			// The whole file is read into memory before evaluation; a read failure is caught and
			// wrapped like an evaluation error.
			engine.evaluate(context, writer, "velocity", FileUtils.readFileAsString(file));
			return writer.toString();
		} catch (Exception e) {
			throw ExceptionUtils.wrapException("Failed to evaluate Velocity template.", e);
		}
	}
	
}
