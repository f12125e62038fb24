package com.welremex.quickbuild;

import java.io.Serializable;

/**
 * This class represents the result after submitting a build request.
 * 
 *
 */
public class RequestResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private String requestId;
	
	/**
	 * True means the request was not submitted because looping was detected.
	 */
	private boolean loopedRequest;
	
	private String rejectReason;
	
	public RequestResult(String requestId, boolean loopedRequest, String rejectReason) {
		this.requestId = requestId;
		this.loopedRequest = loopedRequest;
		this.rejectReason = rejectReason;
	}

	/**
	 * This is the form for a request that was not looped and not rejected, with a null reject
	 * reason.
	 */
	public RequestResult(String requestId) {
		this(requestId, false, null);
	}
	
	/**
	 * Get the identifier of submitted request.
	 * 
	 * @return
	 * 			identifier of submitted request
	 */
	public String getRequestId() {
		return requestId;
	}

	/**
	 * Check whether the request is not submitted because a infinite loop
	 * is detected. 
	 * 
	 * @return
	 * 			{@code true} if request is not submitted because looping 
	 * 			detected, {@code false} otherwise.
	 */
	public boolean isLoopedRequest() {
		return loopedRequest;
	}

	/**
	 * Get the reason why request is rejected.
	 * 
	 * @return
	 * 			reason why request is rejected, null if request is accepted
	 */
	public String getRejectReason() {
		return rejectReason;
	}

	/**
	 * The only field that can change after construction.
	 */
	public void setRejectReason(String rejectReason) {
		this.rejectReason = rejectReason;
	}
	
}
