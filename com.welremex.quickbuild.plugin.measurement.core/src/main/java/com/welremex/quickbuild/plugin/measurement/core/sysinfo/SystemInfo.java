package com.welremex.quickbuild.plugin.measurement.core.sysinfo;

import com.welremex.quickbuild.util.OsType;

import java.io.File;
import java.util.List;

import org.hyperic.sigar.CpuInfo;

/**
 * Host and JVM facts for measurement. NativeSystemInfo uses Sigar and JavaSystemInfo only the JDK.
 * Methods may throw UnsupportedOperationException where the backing source cannot answer.
 */
public interface SystemInfo {

    boolean isNative();

    /**
     * -1 when the process id cannot be determined.
     */
    long getProcessId();

    long getProcessCpuTime();

    /**
     * Retrieves the operating system running this build agent.
     * 
     * @return OsType
     */
    OsType getOsType();

    /**
     * @return String le nom du système
     */
    String getOsName();

    /**
     * @return String la version du système
     */
    String getOsVersion();

    /**
     * @return String l'architecture du système
     */
    String getOsArch();

    int getAvailableProcessors();

    /**
     * @return String identifiant du noeud du cluster
     */
    String getNodeId();

    /**
     * @return String le nom de la machine virtuelle
     */
    String getJvmName();

    /**
     * @return String la version de la machine virtuelle
     */
    String getJavaVersion();

    /**
     * @return String le fournisseur de la machine virtuelle
     */
    String getJavaVendor();

    /**
     * @return String le répertoire de la machine virtuelle
     */
    String getJavaHome();

    MemoryUsage getMemoryUsage();

    SwapUsage getSwapUsage();

    /**
     * Reports the filesystem containing the path, not the path itself.
     */
    DiskUsage getDiskUsage(File path);

    CpuInfo[] getCpuInfoList();

    CpuUsage getCpuUsage();

    List<FileSystemInfo> getFileSystems();

    FileSystemInfo getFileSystem(String path);

    List<NetworkAdapterInfo> getAllNetworkAdapters();

    NetworkAdapterStats getNetworkAdapterStats(String interfaceName);

    NetworkStats getNetworkUsage();

}
