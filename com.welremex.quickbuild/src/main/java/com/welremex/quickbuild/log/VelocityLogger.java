/*
 * Routes Velocity's engine logging into the logger returned by Context.getLogger(4), mapping each
 * Velocity level to the matching logger method. Level checks and writes look up that logger on
 * every call instead of keeping one.
 */
package com.welremex.quickbuild.log;

import com.welremex.quickbuild.Context;

import org.apache.velocity.runtime.RuntimeServices;
import org.apache.velocity.runtime.log.LogChute;

public class VelocityLogger implements LogChute {
	
	@Override
	public void init(RuntimeServices rs) throws Exception {
	}

	@Override
	public boolean isLevelEnabled(int level) {
		// Unknown level ids report as enabled, so Velocity never suppresses them; log then writes
		// them at info.
		switch(level) {
		case DEBUG_ID:
			return Context.getLogger(4).isDebugEnabled();
		case WARN_ID:
			return Context.getLogger(4).isWarnEnabled();
		case INFO_ID:
			return Context.getLogger(4).isInfoEnabled();
		case ERROR_ID:
			return Context.getLogger(4).isErrorEnabled();
		case TRACE_ID:
			return Context.getLogger(4).isTraceEnabled();
		default:
			return true;
		}
	}

	@Override
	public void log(int level, String message) {
		switch(level) {
		case DEBUG_ID:
			Context.getLogger(4).debug(message);
			break;
		case WARN_ID:
			Context.getLogger(4).warn(message);
			break;
		case INFO_ID:
			Context.getLogger(4).info(message);
			break;
		case ERROR_ID:
			Context.getLogger(4).error(message);
			break;
		case TRACE_ID:
			Context.getLogger(4).trace(message);
			break;
		default:
			Context.getLogger(4).info(message);
		}	
	}

	@Override
	public void log(int level, String message, Throwable throwable) {
		// Same mapping as the two-argument log, with the throwable passed through.
		switch(level) {
		case DEBUG_ID:
			Context.getLogger(4).debug(message, throwable);
			break;
		case WARN_ID:
			Context.getLogger(4).warn(message, throwable);
			break;
		case INFO_ID:
			Context.getLogger(4).info(message, throwable);
			break;
		case ERROR_ID:
			Context.getLogger(4).error(message, throwable);
			break;
		case TRACE_ID:
			Context.getLogger(4).trace(message, throwable);
			break;
		default:
			Context.getLogger(4).info(message, throwable);
		}	
	}
}
