/*
 * Pools BeanShell interpreters for reuse: getInterpreter hands out a free one or creates a new one
 * up to a fixed capacity, and releaseInterpreter marks it free again. getInterpreter,
 * releaseInterpreter and info read and change the list and its in-use flags while holding the
 * list's lock. unload empties the pool.
 */
package dorvizo.pi3000.framework.script;

import bsh.Interpreter;

import java.util.ArrayList;
import java.util.List;

import dorvizo.pi3000.framework.exception.MWRuntimeException;
import dorvizo.pi3000.framework.platform.ISingletonObject;
import dorvizo.pi3000.framework.platform.SingletonObjectFactory;

public class InterpreterManager implements ISingletonObject {

	public static InterpreterManager getInstance() {
		return (InterpreterManager) SingletonObjectFactory
				.getInstance(InterpreterManager.class);
	}

	private int capacity;
	private List<InterpreterWrapper> cache = new ArrayList<InterpreterWrapper>();

	public InterpreterManager() {
		// With capacity 100, the loop below pre-creates 100 / 3 = 33 interpreters; the rest are
		// created on demand.
		this.capacity = 100;
		for (int i = 0; i < this.capacity / 3; i++) {
			this.cache.add(new InterpreterWrapper());
		}
	}

	public Interpreter getInterpreter() {
		synchronized (this.cache) {
			// Scans from the end, so the free interpreter with the highest index is reused first.
			for (int i = this.cache.size() - 1; i >= 0; i--) {
				InterpreterWrapper wrapper = this.cache.get(i);
				if (!wrapper.inUse()) {
					wrapper.setInUse();
					return wrapper.getInterpreter();
				}
			}
			if (this.cache.size() < this.capacity) {
				InterpreterWrapper wrapper = new InterpreterWrapper();
				wrapper.setInUse();
				this.cache.add(wrapper);
				return wrapper.getInterpreter();
			}
		}
		// Reached only when the pool already holds 100 interpreters and all are in use.
		throw new MWRuntimeException("没有可用的BSH-Interpreter");
	}

	public void info() {
		synchronized (this.cache) {
			int used = 0;
			for (int i = this.cache.size() - 1; i >= 0; i--) {
				InterpreterWrapper wrapper = this.cache.get(i);
				if (wrapper.inUse())
					used++;
			}
			System.out.println("Interpreter Cache Size=" + this.cache.size() + ",used=" + used);
		}
	}

	public void releaseInterpreter(Interpreter interpreter) {
		synchronized (this.cache) {
			for (int i = this.cache.size() - 1; i >= 0; i--) {
				InterpreterWrapper wrapper = this.cache.get(i);
				// Matched by identity; an interpreter not from this pool is ignored.
				if (interpreter == wrapper.getInterpreter()) {
					wrapper.returnInterpreter();
					return;
				}
			}
		}
	}

	public void clear() {
		this.cache.clear();
	}

	/**
	 * Pairs one interpreter with its borrowed flag; the manager changes the flag only while
	 * holding the pool lock.
	 */
	class InterpreterWrapper {
		private Interpreter interpreter;
		private boolean inUse;

		InterpreterWrapper() {
			this.interpreter = new Interpreter();
			this.inUse = false;
		}

		public Interpreter getInterpreter() {
			return this.interpreter;
		}

		public void setInUse() {
			this.inUse = true;
		}

		public boolean inUse() {
			return this.inUse;
		}

		public void returnInterpreter() {
			this.inUse = false;
		}
	}

	@Override
	public void load() {
	}

	@Override
	public void unload() {
		clear();
	}
}
