/*
 * Fills a read-only panel of Wicket labels describing one grid node: its role, OS, host, IP, SSL
 * use, CPU, physical memory, swap and JVM memory sizes. The node comes from the parent panel's
 * getNode() as an Optional, and NodeTraits are derived from that same Optional. When the node is
 * absent, the node-specific labels render as empty strings rather than failing.
 */
package com.welremex.quickbuild.plugin.measurement.core.web.component;

import com.google.common.base.Optional;
import com.welremex.quickbuild.grid.GridNode;
import com.welremex.quickbuild.plugin.measurement.core.trait.NodeTraits;
import com.welremex.quickbuild.plugin.measurement.core.web.AbstractNodePanel;
import com.welremex.quickbuild.plugin.report.engine.datatype.DataTypes;
import com.welremex.quickbuild.plugin.report.engine.util.quantity.Data;

import org.apache.wicket.markup.html.basic.Label;

public class NodeTraitsPanel extends AbstractNodePanel {

    private static final long serialVersionUID = 1L;

    
    
    
    public NodeTraitsPanel(String id, String nodeAddress) {
        super(id, nodeAddress);
    }
    
    
    

    @Override
    protected void onInitialize() {
        super.onInitialize();
        
        Optional<GridNode> nodeOpt = getNode();
        // The Optional itself is passed, even when empty, so traits always exist and every later
        // getter call on them runs without a null check.
        NodeTraits traits = NodeTraits.getFromNodeData(nodeOpt);
        
        
        // start building gui
        
        // node type
        add(new Label("nodeType", !nodeOpt.isPresent() ? "" : nodeOpt.get().isServer() ? "QuickBuild Server" : "Build Agent"));        
        
        // OS Name
        if (traits.getOsName() == null) {
            add(new Label("os", ""));
        } else {
            // Name and version are joined, so name "Linux" and version "5.4" give "Linux (5.4)".
            add(new Label("os", traits.getOsName() + " (" + traits.getOsVersion() + ")"));
        }

        // host name, IP and SSL usage
        add(new Label("host", nodeOpt.isPresent() ? nodeOpt.get().getHostName() : ""));
        add(new Label("ip", nodeOpt.isPresent() ? nodeOpt.get().getIp() : ""));                
        // Three outcomes: empty with no node, otherwise "Yes" or "No" from the node's SSL flag.
        add(new Label("overssl", !nodeOpt.isPresent() ? "" : nodeOpt.get().isOverSSL() ? "Yes" : "No"));        
        
        // CPU
        if (traits.isSigarEnabled()) {
            // MHz is divided by 1000.0 and formatted with one decimal, so 2394 MHz becomes "2.4
            // GHz" followed by the vendor and processor count.
            add(new Label("cpu", DataTypes.DOUBLE.asString(traits.getCpuMhz()/1000.0, "0.0") + " GHz " + traits.getCpuVendor() + " / " + traits.getAvailableProcessors() + " processors"));
        } else {
            // Without Sigar enabled, no CPU figures are shown and the label reads "N/A".
            add(new Label("cpu", "N/A"));
        }

        // Total Memory
        if (traits.getTotalMemory() == 0) {
            // A zero total is treated as unknown and left blank rather than formatted as zero
            // bytes; swap below follows the same rule.
            add(new Label("memory", ""));
        } else {
            add(new Label("memory", Data.formatBytes(traits.getTotalMemory())));
        }
        
        // Total Swap
        if (traits.getTotalSwap() == 0) {
            add(new Label("swap", ""));
        } else {
            add(new Label("swap", Data.formatBytes(traits.getTotalSwap())));
        }        

        // JVM Memory Init 
        add(new Label("jvmMemInit", Data.formatBytes(traits.getJvmTotalInit())));

        // JVM Memory Total
        add(new Label("jvmMemTotal", Data.formatBytes(traits.getJvmTotalMax())));

        // JVM Heap Init
        add(new Label("heapInit", Data.formatBytes(traits.getJvmHeapInit())));
        
        // JVM Heap Max
        add(new Label("heapMax", Data.formatBytes(traits.getJvmHeapMax())));
        
    }
    
    

}
