package com.welremex.quickbuild.util;

import java.io.File;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import com.google.common.collect.MapMaker;

/**
 * Named locks shared inside this JVM. Every method returns the lock already acquired; the caller
 * releases it with {@link Lock#unlock()}. A lock stays in the registry while some caller holds it.
 */
public class LockUtils {

	private static final ConcurrentMap<String, ReadWriteLock> locks = new MapMaker().weakValues().makeMap();
	
	private static ReadWriteLock getReadWriteLock(String name) {
		ReadWriteLock lock = locks.get(name);
		if (lock == null) {
			ReadWriteLock newLock = new UpgradableReadWriteLock(new ReentrantReadWriteLock());
			lock = locks.putIfAbsent(name, newLock);
			if (lock == null)
				lock = newLock;
		}
		return lock;
	}
	
	private static String getName(File file) {
		return "file:" + file.getAbsoluteFile().toPath().normalize().toString();
	}
	
	/**
	 * Acquire the shared lock of specified name. Several readers may hold it at the same time.
	 */
	public static Lock lockForRead(String name) {
		Lock lock = getReadWriteLock(name).readLock();
		lock.lock();
		return lock;
	}
	
	/**
	 * Acquire the exclusive lock of specified name. A thread holding the read lock of the name 
	 * may acquire it too.
	 */
	public static Lock lockForWrite(String name) {
		Lock lock = getReadWriteLock(name).writeLock();
		lock.lock();
		return lock;
	}
	
	public static Lock lockForRead(File file) {
		return lockForRead(getName(file));
	}
	
	public static Lock lockForWrite(File file) {
		return lockForWrite(getName(file));
	}
	
	/**
	 * Acquire the exclusive lock of specified name. Same as {@link #lockForWrite(String)}.
	 */
	public static Lock lock(String name) {
		return lockForWrite(name);
	}
	
	public static Lock lock(File file) {
		return lockForWrite(file);
	}
	
}
