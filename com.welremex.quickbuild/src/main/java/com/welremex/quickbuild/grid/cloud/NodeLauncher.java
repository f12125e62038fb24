package com.welremex.quickbuild.grid.cloud;

import com.welremex.quickbuild.Quickbuild;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.annotation.ImplementationProvider;
import com.welremex.quickbuild.extensionpoint.NodeCloud;
import com.welremex.quickbuild.extensionpoint.support.TypeInstance;
import com.welremex.quickbuild.pluginsupport.PluginManager;

import java.util.ArrayList;
import java.util.List;

@ImplementationProvider(method="getImplementations")
public abstract class NodeLauncher extends TypeInstance {

    private static final long serialVersionUID = 1L;
    
    /**
     * Launch a node.
     * 
     * @param userData
     *          User data to be made available to the launched node.
     * @param testLaunch
     * 			Whether or not the launch is for testing the cloud
     * @return LaunchResult
     * 			Launch result including launch id and optionally ip, port number and SSL flag. 
     * @throws com.welremex.quickbuild.QuickbuildException
     * 			An exception should be thrown in case node launch failed
     * @throws com.welremex.quickbuild.grid.cloud.HasToWaitException
     * 			An exception should be thrown if cloud thinks that we need to wait for certain resource to be 
     * 			available
     */
    public abstract LaunchResult launchNode(String userData, boolean testLaunch);
    
    public abstract void terminateNode(String launchId);
    
    public abstract boolean isTerminated(String launchId);
    
    @SuppressWarnings("unused")
	private static List<Class<? extends NodeLauncher>> getImplementations() {
    	List<Class<? extends NodeLauncher>> implementations = new ArrayList<>();
		PluginManager pluginManager = Quickbuild.getInstance(PluginManager.class);
    	for (NodeCloud cloud: pluginManager.getExtensions(NodeCloud.class)) {
    		Class<? extends NodeLauncher> nodeLauncherClass = cloud.getNodeLauncherClass();
			if (nodeLauncherClass != null)
    			implementations.add(nodeLauncherClass);
    	}
    	return implementations;
    }
    
    /**
     * Matches by class name rather than Class identity, so the same class loaded by a different
     * class loader still matches. Throws when no cloud claims this launcher's class.
     */
    public NodeCloud getNodeCloud() {
    	for (NodeCloud cloud: PluginManager.instance.getExtensions(NodeCloud.class)) {
    		Class<? extends NodeLauncher> nodeLauncherClass = cloud.getNodeLauncherClass();
    		if (nodeLauncherClass != null && nodeLauncherClass.getName().equals(getClass().getName()))
    			return cloud;
    	}
    	throw new QuickbuildException("Unable to find cloud of node launcher '" + getClass().getName() + "'.");
    }

    /**
     * Receives the launcher as it was before editing and returns whether testing is needed again.
     */
    public abstract boolean shouldRetest(NodeLauncher beforeModification);
    
}
