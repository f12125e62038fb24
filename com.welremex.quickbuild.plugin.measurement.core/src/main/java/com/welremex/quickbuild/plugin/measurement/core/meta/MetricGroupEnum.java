/*
 * Lists the categories that the registry's init registers, each constant wrapping a group's shared
 * static instance. Declaration order sets only the order of registration; display order comes from
 * each group's ordinal. For example, CPU is listed first yet sorts after the virtual machine
 * group.
 */
package com.welremex.quickbuild.plugin.measurement.core.meta;

public enum MetricGroupEnum {

    CPU(CpuMetricGroup.instance),
    
    JVM(JvmMetricGroup.instance),
    
    BUILDS(BuildsMetricGroup.instance),
    
    BUILDREQUEST(BuildRequestMetricGroup.instance),
    
    STEP(StepMetricGroup.instance),
    
    RESOURCE(ResourceMetricGroup.instance),
	
	MEMORY(MemoryMetricGroup.instance),
	
	DISK(DiskMetricGroup.instance),
	
	SWAP(SwapMetricGroup.instance),
	
	NETWORK(NetworkMetricGroup.instance),
	
	DATABASE(DatabaseMetricGroup.instance),
	
	JETTY(JettyMetricGroup.instance),
	
	UI(UIMetricGroup.instance),
	
	RPC(RpcMetricGroup.instance),
	
	REST(RestMetricGroup.instance),
    
    DOWNLOAD(DownloadMetricGroup.instance),
    
    UPLOAD(UploadMetricGroup.instance);
    
    final MetricCategory group;
    
    private MetricGroupEnum(MetricCategory group) {
        this.group = group;
    }

    public MetricCategory getMetricGroup() {
        return group;
    }
}
