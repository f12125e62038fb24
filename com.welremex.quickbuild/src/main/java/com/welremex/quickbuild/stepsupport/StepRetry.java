/*
 * Holds a step's retry settings as an editable, script-accessible bean: the condition that
 * triggers a retry, how many times to retry and how many seconds to wait between tries. Counts are
 * held as strings so they can be scripted, and validation requires them to be numbers within
 * range.
 */
package com.welremex.quickbuild.stepsupport;

import com.welremex.quickbuild.annotation.Editable;
import com.welremex.quickbuild.annotation.Numeric;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.annotation.Scriptable;
import com.welremex.quickbuild.setting.step.retrycondition.RetryCondition;
import com.welremex.quickbuild.setting.step.retrycondition.RetryIfFailed;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.NotEmpty;
import org.hibernate.validator.constraints.Range;

@ScriptApi
public class StepRetry implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * By default a retry follows RetryIfFailed, up to 2 times with 60 seconds between tries.
	 */
	private RetryCondition retryCondition = new RetryIfFailed();
	
	private String retryTimes = "2";
	
	private String retryInterval = "60";
	
	@Editable(order=50, description="Retry the step if this script evaluates to true")
	@NotNull
	public RetryCondition getRetryCondition() {
		return retryCondition;
	}

	public void setRetryCondition(RetryCondition retryCondition) {
		this.retryCondition = retryCondition;
	}

	/**
	 * Validation limits the retry count to 1 through 100.
	 */
	@Editable(order=100, description="Times to retry")
	@Scriptable
	@NotEmpty
	@Numeric
	@Range(min=1, max=100)
	public String getRetryTimes() {
		return retryTimes;
	}

	public void setRetryTimes(String retryTimes) {
		this.retryTimes = retryTimes;
	}
	
	/**
	 * Validation limits the wait to 1 through 3600 seconds, i.e. one hour.
	 */
	@Editable(order=200, description="Seconds to wait before retry")
	@Scriptable
	@NotEmpty
	@Range(min=1, max=60*60)
	@Numeric
	public String getRetryInterval() {
		return retryInterval;
	}

	public void setRetryInterval(String retryInterval) {
		this.retryInterval = retryInterval;
	}

}
