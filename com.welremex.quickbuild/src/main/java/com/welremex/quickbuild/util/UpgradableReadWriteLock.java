/*
 * Wraps a ReadWriteLock so that a thread holding read locks can take the write lock. Per-thread
 * counters track read holds taken outside any write and how deeply write holds nest. The first
 * write lock releases those reads on the underlying lock, and the last write unlock re-acquires
 * them, so the thread's read holds survive the upgrade. Only lock and unlock are supported.
 */
package com.welremex.quickbuild.util;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;

public class UpgradableReadWriteLock implements ReadWriteLock {

	private ReadWriteLock lock;
	
	private ThreadLocal<Integer> readCountHolder = new ThreadLocal<Integer>() {

		@Override
		protected Integer initialValue() {
			return 0;
		}
		
	};
	
	private ThreadLocal<Integer> writeCountHolder = new ThreadLocal<Integer>() {

		@Override
		protected Integer initialValue() {
			return 0;
		}
		
	};
	
	public UpgradableReadWriteLock(ReadWriteLock lock) {
		this.lock = lock;
	}
	
	public Lock readLock() {
		return new Lock() {

			public void lock() {
				lock.readLock().lock();
				// Reads taken while this thread holds the write lock are not counted, because an
				// upgrade never releases them.
				if (writeCountHolder.get() == 0)
					readCountHolder.set(readCountHolder.get()+1);
			}

			public void lockInterruptibly() throws InterruptedException {
				throw new UnsupportedOperationException();
			}

			public Condition newCondition() {
				throw new UnsupportedOperationException();
			}

			public boolean tryLock() {
				throw new UnsupportedOperationException();
			}

			public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
				throw new UnsupportedOperationException();
			}

			public void unlock() {
				lock.readLock().unlock();
				if (writeCountHolder.get() == 0)
					readCountHolder.set(readCountHolder.get()-1);
			}
			
		};
	}

	public Lock writeLock() {
		return new Lock() {

			public void lock() {
				// release the read locks held by this thread so the write lock can be acquired
				if (writeCountHolder.get() == 0) {
					// For example, a thread holding 2 reads unlocks the underlying read lock twice
					// and then waits for the write lock. A nested write skips this step.
					for (int i=0; i<readCountHolder.get(); i++)
						lock.readLock().unlock();
				}
				lock.writeLock().lock();
				writeCountHolder.set(writeCountHolder.get()+1);
			}

			public void lockInterruptibly() throws InterruptedException {
				throw new UnsupportedOperationException();
			}

			public Condition newCondition() {
				throw new UnsupportedOperationException();
			}

			public boolean tryLock() {
				throw new UnsupportedOperationException();
			}

			public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
				throw new UnsupportedOperationException();
			}

			public void unlock() {
				// The count is decremented first, so only the outermost unlock restores the reads.
				// They are re-acquired before the write lock is released, which keeps other
				// writers out in between.
				writeCountHolder.set(writeCountHolder.get()-1);
				// restore the read locks released when the write lock was taken
				if (writeCountHolder.get() == 0) {
					for (int i=0; i<readCountHolder.get(); i++)
						lock.readLock().lock();
				}
				lock.writeLock().unlock();
			}
			
		};
	}

}
