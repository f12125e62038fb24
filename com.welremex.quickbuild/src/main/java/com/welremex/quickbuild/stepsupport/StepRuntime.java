/*
 * Holds the execution record of one step: its status, which starts as IDLE, the node address, a
 * map of named integer resource amounts, an error message, the begin time, the wait and run
 * durations, and an opaque custom object. Scripts read the getters that carry ScriptApi
 * descriptions, and the setters are for the code that drives the step. clone returns a copy whose
 * resource map can be changed without touching the original.
 */
package com.welremex.quickbuild.stepsupport;

import com.welremex.quickbuild.annotation.ScriptApi;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

@ScriptApi("This class stores execution information of a step.")
public class StepRuntime implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    public enum Status {
        
        /** 
         * Step is waiting to be executed.
         */
        IDLE, 
        
        /**
         * Waiting for build resources.
         */
        WAITING, 
        
        /** 
         * Step is done successfully. 
         */
        SUCCESSFUL, 
        
        /** 
         * Step is done with error message indicating the reason. 
         */
        FAILED, 
        
        /**
         * Step is done with error message indicating that execution become timeout. 
         */
        TIMEOUT,
        
        /**
         * Step is cancelled. 
         */
        CANCELLED,
        
        /** 
         * Step is being executed.
         */
        RUNNING
    }

    /**
     * Set to IDLE so a fresh record already reports a status. The script description of getStatus
     * promises a non-null value, so callers should not pass null to setStatus.
     */
    private Status status = Status.IDLE;
    
    private String nodeAddress;
    
    /**
     * May stay null until it is first read; getResources creates it on demand and clone copies it
     * only when it is present.
     */
    private Map<String, Integer> resources;
    
    private String errorMessage;
    
    private Long waitDuration;
    
    private Long duration;
    
    private Object customData;
    
    private Long beginTime;
    
    @ScriptApi("Get begin time of the step. Null if unknown.")
    public Long getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(Long beginTime) {
        this.beginTime = beginTime;
    }
    
    @ScriptApi("Get execution status of the step. Will not be null.")
    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    @ScriptApi("Get address of the node running this step.")
    public String getNodeAddress() {
        return nodeAddress;
    }

    public void setNodeAddress(String nodeAddress) {
        this.nodeAddress = nodeAddress;
    }

    /**
     * Creates an empty HashMap on the first call and returns the live map, so callers change
     * entries on it directly and later calls see those changes.
     */
    public Map<String, Integer> getResources() {
        if (resources == null)
            resources = new HashMap<>();
        return resources;
    }

    public void setResources(Map<String, Integer> resources) {
        this.resources = resources;
    }

    @ScriptApi("Get error message of this step. Null if no errors.")
    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @ScriptApi("Get duration of the step. Null if unknown.")
    public Long getDuration() {
        return duration;
    }

    public void setDuration(Long duration) {
        // A non-null duration is always kept positive.
        if (duration != null && duration <= 0) 
            duration = 1L;
        // For example, 0 or -5 is stored as 1, while null is kept and means unknown.
        this.duration = duration;
    }

    public Object getCustomData() {
        return customData;
    }

    public void setCustomData(Object customData) {
        this.customData = customData;
    }
    
    @ScriptApi("Get wait duration of this step in milliseconds. Null if unknown.")
    public Long getWaitDuration() {
        return waitDuration;
    }

    public void setWaitDuration(Long waitDuration) {
        this.waitDuration = waitDuration;
    }

    @Override
    public StepRuntime clone() {
        // Copies field by field into a new instance. The resource map goes into a new HashMap so
        // map edits stay separate, while customData is shared by reference.
        StepRuntime clone = new StepRuntime();
        clone.customData = customData;
        clone.duration = duration;
        clone.beginTime = beginTime;
        clone.waitDuration = waitDuration;
        clone.errorMessage = errorMessage;
        clone.nodeAddress = nodeAddress;
        clone.resources = resources != null ? new HashMap<>(resources) : null;
        clone.status = status;
        return clone;
    }
}
