/*
 * Keeps reusable objects in a lock-free queue, hands them out on borrow, and creates new ones
 * through an ObjectFactory when the queue is empty, up to an optional cap. When an expire time is
 * set, each borrow is also recorded with its timestamp, and a maintenance task on a shared
 * scheduler puts back objects held longer than that time. The same task keeps the idle count
 * between minIdle and maxIdle. A cron callback logs the counters and throughput. Pools are made
 * through Builder, and construction fills the queue and starts both schedules at once.
 */
package com.welmevio.util.pool;

import com.welmevio.util.MathUtil;
import com.welmevio.util.ThroughputX;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.InitializableBase;
import net.dramerio.util.ObjectHelper;
import net.dramerio.util.StringUtil;
import net.dramerio.util.cron.CronCallback;
import net.dramerio.util.cron.CronHandler;
import net.dramerio.util.cron.CronManager;
import net.dramerio.util.log.ClassLog;
import net.dramerio.util.log.Log;

public class QueueBasedObjectPool<T extends Poolable<T>> extends InitializableBase
		implements ObjectPool<T>, CronCallback {

	private static final ClassLog log = ClassLog.getClassLog("[POOL]");

	/**
	 * Idle objects ready to be borrowed.
	 */
	private ConcurrentLinkedQueue<Poolable<T>> pool;

	/**
	 * Borrow records as {object, borrow time in ms}, appended in borrow order so the oldest sits
	 * at the head; null when expiry is off.
	 */
	private ConcurrentLinkedQueue<Object[]> returnables;

	/**
	 * Static, so every pool shares these five threads. Calling shutdown on a pool cancels only
	 * that pool's maintenance. The threads are daemons, so they do not keep the program running.
	 */
	private static ScheduledExecutorService executorService = Executors.newScheduledThreadPool(5, r -> {
		Thread t = new Thread(r);
		t.setDaemon(true);
		return t;
	});

	/**
	 * Kept so shutdown can cancel this pool's task.
	 */
	private ScheduledFuture<?> maintenance;

	private AtomicLong borrowed = new AtomicLong(0L);

	private AtomicLong returned = new AtomicLong(0L);

	private AtomicLong created = new AtomicLong(0L);

	/**
	 * Counts only objects created while expiry is enabled.
	 */
	private AtomicLong createdToBeRecovered = new AtomicLong(0L);

	private AtomicLong recovered = new AtomicLong(0L);

	private AtomicLong active = new AtomicLong(0L);

	/**
	 * Goes up on each recorded borrow and down on return or recovery, so it tracks outstanding
	 * records.
	 */
	private AtomicLong toBeRecovered = new AtomicLong(0L);

	private CronHandler cronHandler;

	private int minIdle;

	private int maxIdle;

	private String id;

	private ObjectFactory<T> factory;

	private long expireTimeInMillis;

	private int validationIntervalInSeconds;

	private int initSize;

	/**
	 * Zero or less means no cap on created objects.
	 */
	private int maxCreated;

	private boolean debug;

	/**
	 * Hit once per borrow; its rate appears in the stats log.
	 */
	private ThroughputX t = ThroughputX.getThroughput(3000);

	/**
	 * Unset fields stay zero: no initial objects, no idle bounds, no cap and no expiry; validation
	 * defaults to 10 seconds.
	 */
	public static class Builder<T extends Poolable<T>> {
		private String id;
		private int minIdle;
		private int maxIdle;
		private ObjectFactory<T> factory;
		private int expireTimeInSeconds;
		private int validationIntervalInSeconds = 10;
		private int initSize;
		private int maxCreated;
		private boolean debug;


		public Builder(String poolID, ObjectFactory<T> factory) {
			this.id = poolID;
			this.factory = factory;
		}

		public Builder<T> setInitSize(int initSize) {
			this.initSize = initSize;
			return this;
		}

		public Builder<T> setMinIdle(int minIdle) {
			this.minIdle = minIdle;
			return this;
		}

		public Builder<T> setMaxIdle(int maxIdle) {
			this.maxIdle = maxIdle;
			return this;
		}

		public Builder<T> setMaxCreated(int maxCreated) {
			this.maxCreated = maxCreated;
			return this;
		}

		public Builder<T> setExpireTime(int expireTimeInSeconds) {
			this.expireTimeInSeconds = expireTimeInSeconds;
			return this;
		}

		public Builder<T> setValidationInterval(int validationIntervalInSeconds) {
			this.validationIntervalInSeconds = validationIntervalInSeconds;
			return this;
		}

		public Builder<T> setDebug(boolean debug) {
			this.debug = debug;
			return this;
		}

		public QueueBasedObjectPool<T> build() {

			return new QueueBasedObjectPool<T>(id, factory, initSize, minIdle, maxIdle, maxCreated, expireTimeInSeconds, validationIntervalInSeconds, debug);
		}

	}

	private QueueBasedObjectPool(String id, ObjectFactory<T> factory, int initSize, int minIdle, int maxIdle, int maxCreated, int expireTimeInSeconds,
			int validationIntervalInSeconds, boolean debug) {
		this.id = id;
		this.factory = factory;
		this.initSize = initSize;
		this.minIdle = minIdle;
		this.maxIdle = maxIdle;
		this.maxCreated = maxCreated;
		// setExpireTime(2) gives 2000 ms; zero or a negative value turns recovery off and leaves
		// returnables null.
		this.expireTimeInMillis = MathUtil.limit(expireTimeInSeconds, -1, 6000000)*1000;
		this.validationIntervalInSeconds = MathUtil.limit(validationIntervalInSeconds, 2, 60000);
		this.debug = debug;

		// The queues must exist before maintenance is scheduled, because doMaintenance reads pool.
		initialize(this.initSize);

		// Fixed delay means runs never overlap; the first starts one interval after construction.
		maintenance = executorService.scheduleWithFixedDelay(new Runnable() {

			@Override
			public void run() {
				// A task that throws would stop being rescheduled, so errors are logged here
				// instead.
				try {
					doMaintenance();
				} catch (Exception e) {
					Log.error("[QueueBasedObjectPool] Error doing maintenance.", e);
				}
			}
		}, this.validationIntervalInSeconds, this.validationIntervalInSeconds, TimeUnit.SECONDS);
		try {
			if (cronHandler == null) {
				// Standard cron syntax for once a day at midnight, which prints the stats.
				cronHandler = CronManager.getGlobal().addSpecification("0 0 * * *", this);
			}
		} catch (Exception e) {
			// A failed registration leaves cronHandler null, so a later onInit can register its
			// own spec.
			log.error("Cannot start cron.");
		}
	}

	/**
	 * Do maintenance on the pool.
	 * Executed periodically with the interval set by {@link Builder#setValidationInterval(int)}.
	 */
	private void doMaintenance() {
		long now = System.currentTimeMillis();
		// A snapshot; concurrent borrows and returns can change the real size while this runs.
		int size = pool.size();
		//keep the number of available objects between minIdle and maxIdle (when they are set)
		if (minIdle > 0 && size < minIdle) {
			// With minIdle 5 and 2 idle objects, 3 new ones are added.
			int sizeToBeAdded = minIdle - size;
			for (int i = 0; i < sizeToBeAdded; i++) {
				pool.add(factory.instantiate());
			}
		} else if (maxIdle > 0 && size > maxIdle) {
			int sizeToBeRemoved = size - maxIdle;
			for (int i = 0; i < sizeToBeRemoved; i++) {
				// Extra objects are taken from the head and discarded.
				Poolable poolable = pool.poll();
			}
		}

		//recover borrowed objects whose expire time has passed
		if (expireTimeInMillis>0) {
			int total = 0;
			int notFound = 0;
			int poolsize = pool.size();
			int poolsizex = returnables.size();
			Object[] os = null;
			Poolable<T> p = null;
			// Walks from the oldest record and stops at the first one not yet expired.
			while ((os = returnables.peek()) !=  null) {
				p = (Poolable<T>)os[0];
				long timeline = (Long)os[1];
				// With 2000 ms expiry and a borrow at 10000, a check at 12001 recovers it; at
				// 12000 it does not.
				if (now - (timeline + expireTimeInMillis) > 0) {
					// False means returnObject removed the record meanwhile, so the loop just
					// peeks at the new head.
					if (returnables.remove(os)) {
						// The false flag skips the record lookup, already done here, and leaves
						// the returned counter unchanged.
						returnObject(p, false);
						recovered.incrementAndGet();
						toBeRecovered.decrementAndGet();
						total++;
					}
				} else {
					break;
				}
			}

			if (debug && total > 0) {
				log.info("ID[" + getID() + "] Not found " + notFound + " Recovered in this cycle: " + total + " Returnables(" + poolsizex + "): " + returnables.size() + " Available(" + poolsize + "): " + pool.size()
						+ ". Time taken: " + (System.currentTimeMillis() - now) + " ms");
			}
		}
	}

	/**
	 * Create a cron specification using cronSpec (every minute by default)
	 * if no cron specification has been created yet.
	 */
	@Override
	public void onInit() {
		// Runs only when the pool is initialized through InitializableBase, not on Builder
		// construction.
		super.onInit();
		ConfigurationHelper ch = getConfigurationHelper();
		String cronSpec = ch.getString("cronSpec", "* * * * *");
		if (!ObjectHelper.isVoid(cronSpec) && cronHandler == null) {
			// Registers only if no handler is held yet, e.g. when the constructor's registration
			// threw.
			cronHandler = CronManager.getGlobal().addSpecification(cronSpec, this);
		}
	}

	@Override
	public Poolable<T> borrowObject() throws ObjectPoolException {
		t.hit();
		Poolable<T> object;
		if ((object = pool.poll()) == null) {
			// With maxCreated 1000, 1000 created and an empty queue, the borrow fails instead of
			// creating.
			if (maxCreated > 0 && created.get() >= maxCreated) {
				throw new ObjectPoolException(ObjectPoolException.Errors.MAX_CREATED_REACHED);
			}
			object = factory.instantiate();
			created.incrementAndGet();
			if (expireTimeInMillis>0)
				createdToBeRecovered.incrementAndGet();
		}
		if (expireTimeInMillis>0) {
			// Reused and new objects both get a record, so any borrowed object can be recovered.
			returnables.add(new Object[] {object, System.currentTimeMillis()});
			toBeRecovered.incrementAndGet();
		}
		object.activate();
		borrowed.incrementAndGet();
		active.incrementAndGet();
		return object;
	}

	@Override
	public void returnObject(Poolable<T> object) {
		returnObject(object, true);
	}

	private void returnObject(Poolable<T> object, boolean addStats) {
		if (object == null) {
			return;
		}
		// With expiry off there is no record to check, so every call, including a repeat for the
		// same object, adds it to the pool.
		if (addStats && returnables != null) {
			// The borrow record goes first; when maintenance already recovered it, the object is
			// back in the pool and is not added again.
			if (!returnables.removeIf(r -> r[0] == object)) {
				return;
			}
			toBeRecovered.decrementAndGet();
		}

		// Reached both by a normal return and by recovery, so active falls in either case.
		active.decrementAndGet();
		object.passivate();
		pool.add(object);
		if (addStats) {
			returned.incrementAndGet();
		}
	}

	private String getID() {
		return id;
	}

	public void shutdown() {
		if (maintenance != null) {
			// False lets a maintenance run already in progress finish.
			maintenance.cancel(false);
		}
		if (cronHandler != null) {
			CronManager.getGlobal().removeSpecification(cronHandler);
		}
	}

	private void initialize(int initSize) {
		// Recreates the queues, so this must run only once, before the pool is shared.
		pool = new ConcurrentLinkedQueue<Poolable<T>>();
		if (expireTimeInMillis>0)
			returnables = new ConcurrentLinkedQueue<Object[]>();
		for (int i = 0; i < initSize; i++) {
			Poolable<T> obj = factory.instantiate();
			pool.add(obj);
			created.incrementAndGet();
			if (expireTimeInMillis>0)
				createdToBeRecovered.incrementAndGet();
		}
	}

	@Override
	public boolean callback(CronHandler handler) {
		// Counts are read one by one without a lock, so they can be slightly out of step.
		log.info("[STATS] [" + getID() + "] In throughput[" + MathUtil.roundTwoDecimals(t.getThroughput()) + " hits/s] Currently borrowed: " + active.get() + ", Total borrowed: " + borrowed.get()
				+ ", Returned: " + returned.get() + " Created: " + created.get() + "(" + createdToBeRecovered.get() + ") Available: " + pool.size());
		if (recovered.get()>0) {
			log.info("[STATS] [" + getID() + "] Recovered: " + recovered.get() + " toBeRecovered: " + toBeRecovered.get());
		}
		return true;
	}

	public static void main(String[] args) {
		try {
			// Demo: 1000 objects, a cap of 1000 and a 2 s expiry; borrows are never returned.
			int length = 1000;
			ObjectFactory<TestPool> f = new TestPoolFactory();
			QueueBasedObjectPool<TestPool> testpool = new QueueBasedObjectPool.Builder<TestPool>("Test", f)
					.setInitSize(length)
					.setMaxCreated(length)
					.setExpireTime(2).setValidationInterval(1).build();
			for (int j = 0; j < 100; j++) {
				long l = System.currentTimeMillis();
				for (int i = 0; i < length; i++) {
					testpool.borrowObject().getPoolObject();
				}
				System.out.println("Borrowed " + length + " objects in " + (System.currentTimeMillis() - l) + " ms");
				System.out.println("Available " + testpool.pool.size());

				// The wait lets maintenance recover all 1000, so the next round can borrow again
				// instead of hitting the cap.
				Thread.sleep(7000);
				System.out.println("Available after wait " + testpool.pool.size());
			}
		} catch (ObjectPoolException e) {
			e.printStackTrace();
			System.out .println(e.getErrors());
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private static class TestPoolFactory implements ObjectFactory<TestPool> {

		@Override
		public TestPool instantiate() {
			return new TestPool(StringUtil.generateRandomString(12));
		}

	}

	private static class TestPool implements Poolable<TestPool> {

		String s;

		private TestPool(String s) {
			this.s = s;
		}

		@Override
		public TestPool getPoolObject() {
			return this;
		}

		@Override
		public void passivate() {
		}

		@Override
		public void activate() {
		}

		@Override
		public String toString() {
			return s;
		}

		@Override
		public boolean isActive() {
			// Always false, so PoolableUtil.aliveTime reports -1 for test objects.
			return false;
		}

		@Override
		public long getCreation() {
			return 0;
		}

		@Override
		public long getPassivation() {
			return 0;
		}

	}
}
