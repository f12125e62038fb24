package com.welremex.quickbuild.util;

import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.bootstrap.BootstrapUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class ExceptionUtils {

	/**
	 * Messages are capped at 10,000 characters. abbreviate() ends a cut message with "..." within
	 * that length.
	 */
	private static final int MAX_MESSAGE_LENGTH = 10*1000;
	
	/**
	 * Search through chain of specified exception type.
	 * 
	 * @param throwable
	 * 			throwable of which to search exception
	 * @param exceptionClass
	 * 			exception class that used as search criteria
	 * @return
	 * 			matched exception if found, null otherwise
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Throwable> T extractException(Throwable throwable, Class<T> exceptionClass) {
		return BootstrapUtils.extractException(throwable, exceptionClass);
	}

	/**
	 * Search through chain of {@link QuickbuildException}.
	 * 
	 * @param throwable
	 * 			throwable of which to search exception
	 * @return
	 * 			matched exception if found, null otherwise
	 */
	public static QuickbuildException extractQuickbuildException(Throwable throwable) {
		return extractException(throwable, QuickbuildException.class);
	}
	
	/**
	 * Get the most useful error message caused by a throwable. If there is 
	 * in the causing chain a {@link QuickbuildException}, the message of it 
	 * will be returned. If not, it will try to concatenate all error messages 
	 * for throwables in the causing chain. If no message can be concatenated, 
	 * name of the passed throwable will be used as error message. 
	 * 
	 * @param throwable
	 * 			throwable of which to build error messages
	 * @return
	 * 			error message best summarize the passed throwable
	 */
	public static String extractImportantMessage(Throwable throwable) {
		// A QuickbuildException anywhere in the chain takes precedence over every other message.
		QuickbuildException quickbuildException = extractException(throwable, QuickbuildException.class);
		if (quickbuildException != null)
			return StringUtils.abbreviate(quickbuildException.getMessage(), MAX_MESSAGE_LENGTH);
		String message = throwable.getMessage();
		// Tracks visited throwables so a cyclic cause chain ends instead of looping.
		Set<Throwable> examinedCauses = new HashSet<>();
		examinedCauses.add(throwable);
		Throwable cause = throwable.getCause();
		while (cause != null) {
			// Blank messages are skipped. "A" with cause "B" gives "A\ncaused by: B".
			if (StringUtils.isNotBlank(cause.getMessage())) {
				if (StringUtils.isNotBlank(message))
					message += "\ncaused by: " + cause.getMessage();
				else
					message = cause.getMessage();
			}
			
			examinedCauses.add(cause);
			if (examinedCauses.contains(cause.getCause()))
				break;
			else
				cause = cause.getCause();
		}
		// If no message is found, the simple class name is returned without a length cap.
		if (StringUtils.isBlank(message))
			return throwable.getClass().getSimpleName();
		else
			return StringUtils.abbreviate(message, MAX_MESSAGE_LENGTH);
	}
	
	/**
	 * Build an error message containing specified message and an ordered map of factors relevant to
	 * the error.  
	 * 
	 * @param message
	 * 			error message
	 * @param objects
	 * 			mapping of factors describing error. The arguments must be of even size, with first argument used as key, 
	 * 			second as value, and third as key, etc. 
	 * @return
	 * 			error message built according to specified parameters
	 */
	@SuppressWarnings("unchecked")
	public static String buildMessage(String message, Object...objects) {
		// Factors appear in argument order. An odd count throws IllegalArgumentException.
		return buildMessage(message, EasyMap.createOrdered(objects));
	}
	
	/**
	 * Build an error message containing specified message and an ordered map of factors relevant to
	 * the error.  
	 * 
	 * @param message
	 * 			error message
	 * @param factors
	 * 			mapping of factors describing error
	 * @return
	 * 			error message built according to specified parameters
	 */
	@SuppressWarnings("unchecked")
	public static String buildMessage(String message, Map factors) {
		// buildMessage("Failed", "id", 5, "name", "x") gives "Failed (id:5, name:x)". An empty map
		// gives "Failed ()". A null value prints as "null", but a null key throws.
		message +=  " (";
		List<String> factorMessages = new ArrayList<>();
		for (Iterator<Map.Entry> it = factors.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = it.next();
			factorMessages.add(entry.getKey().toString()+":"+entry.getValue());
		}
		message += StringUtils.join(factorMessages.iterator(), ", ");
		message += ")";
		return message;
	}
	
	/**
	 * Wrap specified throwable so that we can throw as unchecked exception.
	 * 
	 * @param throwable
	 * 			throwable to wrap as unchecked exception
	 * @return
	 * 			original throwable if it is already unchecked, or a runtime exception 
	 * 			wrapping the original throwable otherwise
	 */
	public static RuntimeException wrapAsUnchecked(Throwable throwable) {
		return BootstrapUtils.wrapAsUnchecked(throwable);
	}
	/**
	 * Wrap specified throwable into a quickbuild exception with specified exception message
	 * 
	 * @param string
	 * 			Exception message
	 * @param throwable
	 * 			Throwable to wrap
	 * 
	 * @throws QuickbuildException
	 * @throws RuntimeException if QuickbuildException can be extracted from throwable 
	 */
	public static RuntimeException wrapException(String string, Throwable throwable) {
		// Always throws and never returns. The return type lets callers write "throw
		// wrapException(...)".
		if (extractQuickbuildException(throwable) != null) {
			throw new RuntimeException(string, throwable);
		}else {
			throw new QuickbuildException(string, throwable);
		}
	}


}
