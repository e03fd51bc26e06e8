/*
 * Weaves New Relic tracing and logging into CompletableFuture and its internal completion classes.
 * Completions that run later consume a stored token through linkAndExpire, so async work links
 * back to the originating transaction, and each traced step gets a Custom metric name built from
 * the runtime class's simple name. Async run stages have their Runnable swapped for a wrapper
 * before the original code builds the task. The bi-completion paths log the futures' result and
 * stack fields before and after the original runs.
 */
package com.nr.instrumentation.util.concurrent;

import com.newrelic.api.agent.NewRelic;
import com.newrelic.api.agent.Trace;
import com.newrelic.api.agent.weaver.MatchType;
import com.newrelic.api.agent.weaver.NewField;
import com.newrelic.api.agent.weaver.Weave;
import com.newrelic.api.agent.weaver.WeaveAllConstructors;
import com.newrelic.api.agent.weaver.Weaver;
import com.nr.instrumentation.executors.NRRunnable;
import com.nr.instrumentation.executors.NRSupplier;
import com.nr.instrumentation.executors.TokenAndRefCount;
import com.nr.instrumentation.executors.Utils;

import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executor;
import java.util.function.BiFunction;
import java.util.function.Supplier;

@Weave(originalName = "java.util.concurrent.CompletableFuture")
public abstract class CompletableFuture_instrumentation<T> implements CompletionStage<T> {

	/**
	 * Added field holding a TokenAndRefCount for this future; it starts null.
	 */
	@NewField
	public TokenAndRefCount tokenAndRefCount = null;
	/**
	 * Maps to the future's existing stack of pending completions so postComplete can walk it
	 * through each node's next link.
	 */
	volatile Completion_instrumentation stack = Weaver.callOriginal();
	volatile Object result = Weaver.callOriginal();
	
	@Weave(type=MatchType.BaseClass, originalName="java.util.concurrent.CompletableFuture$UniCompletion")
	static abstract class UniCompletion_instrumentation<T,V> extends Completion_instrumentation {
		Executor executor = Weaver.callOriginal();                 // executor to use (null if none)
	    CompletableFuture_instrumentation<V> dep = Weaver.callOriginal(); // the dependent to complete
	    CompletableFuture_instrumentation<T> src = Weaver.callOriginal(); // source for action
	    
	    UniCompletion_instrumentation(Executor executor, CompletableFuture_instrumentation<V> dep, CompletableFuture_instrumentation<T> src) {}
	    
	    /**
	     * dispatcher=true lets claim start a transaction when none is active; the metric becomes
	     * Custom/UniCompletion/<simple class name>/claim.
	     */
	    @Trace(dispatcher=true)
	    boolean claim() {
	    	NewRelic.getAgent().getTracedMethod().setMetricName("Custom", "UniCompletion", getClass().getSimpleName(), "claim");
			return Weaver.callOriginal();
	    }
	}
    
    @Weave(originalName="java.util.concurrent.CompletableFuture$AsyncRun")
    static abstract class AsyncRun_instrumentation extends ForkJoinTask_instrumentation<Void> {
    	AsyncRun_instrumentation(CompletableFuture_instrumentation<Void> dep, Runnable fn) {
    		// Records whether the task body is already an NRRunnable, as it is when asyncRunStage
    		// substituted a wrapper, so the inherited alreadyWrapped flag reflects that before the
    		// task runs.
    		this.alreadyWrapped = (fn instanceof NRRunnable);
    	}
    }

    @Weave(originalName="java.util.concurrent.CompletableFuture$AsyncSupply")
    static abstract class AsyncSupply<T> extends ForkJoinTask_instrumentation<Void> {
    	AsyncSupply(CompletableFuture_instrumentation<T> dep, Supplier<? extends T> fn) {
    		// Same check for suppliers; asyncSupplyStage never substitutes one, so this is true
    		// only if the caller passed an NRSupplier.
    		alreadyWrapped = (fn instanceof NRSupplier);
    	}
    }

    @Weave(originalName="java.util.concurrent.CompletableFuture$Signaller")
    static abstract class Signaller_instrumentation extends Completion_instrumentation {
	    @Override
	    CompletableFuture_instrumentation<?> tryFire(int mode) {
	    	return Weaver.callOriginal();
	    }
    	
    }
    
    @Weave(type=MatchType.BaseClass, originalName="java.util.concurrent.CompletableFuture$Completion")
	static abstract class Completion_instrumentation extends ForkJoinTask_instrumentation<Void> implements Runnable {
    	volatile Completion_instrumentation next = Weaver.callOriginal();

    	@NewField
    	public TokenAndRefCount tokenAndRefCount = null;
    	
    	@WeaveAllConstructors
    	Completion_instrumentation() {}
		   	
	    @Override
		@Trace(async=true)
	    public boolean exec() {
	    	// The inherited token is linked and then nulled, so only the first of exec, run or
	    	// tryFire to reach it links the thread; later calls skip linking instead of reusing an
	    	// expired token.
	    	if (token != null) {
	    		token.linkAndExpire();
	    		token = null;
	    	}
	    	NewRelic.getAgent().getTracedMethod().setMetricName("Custom", "Completion", getClass().getSimpleName(), "exec");
	    	return Weaver.callOriginal();
	    }

		@Override
		@Trace(async=true)
		public void run() {
	    	if (token != null) {
	    		token.linkAndExpire();
	    		token = null;
	    	}
	    	NewRelic.getAgent().getTracedMethod().setMetricName("Custom", "Completion", getClass().getSimpleName(), "run");
	    	Weaver.callOriginal();	    	
	    }
	    
		/**
		 * For example, a nested fire of a UniApply with a stored token links once and is named
		 * Custom/Completion/UniApply/tryFire/NESTED.
		 */
		@Trace(async=true)
		CompletableFuture_instrumentation<?> tryFire(int mode) {
	    	if (token != null) {
	    		token.linkAndExpire();
	    		token = null;
	    	}
	    	NewRelic.getAgent().getTracedMethod().setMetricName("Custom", "Completion", getClass().getSimpleName(), "tryFire", getModeName(mode));
	    	return Weaver.callOriginal();
	    }
	    
	    /**
	     * Maps the mode argument to a metric segment: 0 to SYNC, 1 to ASYNC, -1 to NESTED, and any
	     * other value to UNKNOWN.
	     */
	    private String getModeName(int mode) {
	    	switch (mode) {
	    	case 0: return "SYNC";
	    	case 1: return "ASYNC";
	    	case -1: return "NESTED";
	    	default: return "UNKNOWN";
	    	}
	    }
    }
    
    @Weave(type=MatchType.BaseClass, originalName="java.util.concurrent.CompletableFuture$BiCompletion")
	static abstract class BiCompletion_instrumentation<T,U,V> extends UniCompletion_instrumentation<T,V> {
	    CompletableFuture_instrumentation<U> snd = Weaver.callOriginal(); // second source for action
		
		BiCompletion_instrumentation(Executor executor, CompletableFuture_instrumentation<V> dep, CompletableFuture_instrumentation<T> src, CompletableFuture_instrumentation<U> snd) {
			super(executor, dep, src);
		}
    }
    
    @Weave(type=MatchType.BaseClass, originalName="java.util.concurrent.CompletableFuture$BiApply")
    static abstract class BiApply_instrumentation<T,U,V> extends BiCompletion_instrumentation<T,U,V> {
    	BiApply_instrumentation(Executor executor, CompletableFuture_instrumentation<V> dep, CompletableFuture_instrumentation<T> src, CompletableFuture_instrumentation<U> snd, BiFunction<? super T,? super U,? extends V> fn) {
    		super(executor, dep, src, snd);
    	}
    }
	 
    public CompletableFuture_instrumentation() {}
    private CompletableFuture_instrumentation(Object x) {}
	
    public abstract boolean isDone();
    
	@NewField
	private static boolean methodsDumped = false;
	
	@Trace
    void bipush(CompletableFuture_instrumentation<?> b, BiCompletion_instrumentation<?,?,?> c) {
		// The new Exception only captures the caller's stack trace for the log; nothing is thrown.
		// b's result is read directly, so b must be non-null.
		Utils.logForkJoinTask(new Exception("call to bipush"), "Enter {0}.bipush({1},{2}), this={3} result = {4}, b.result = {5}", getClass().getSimpleName(), b, c, this, this.result, b.result);
		Weaver.callOriginal();
    }
    
	@Trace
	void postComplete() {

		// The stack is read once before the original runs, so the name lists completions pending
		// at entry, not those that run or are added later.
		Completion_instrumentation completion = stack;
		StringBuffer sb = new StringBuffer();
		while (completion != null) {
			String classname = completion.getClass().getSimpleName();
			// Anonymous classes have an empty simple name and are left out of the joined list.
			if (classname != null && !classname.isEmpty()) {
				sb.append(classname);
				sb.append(' ');
			}
			completion = completion.next;
		}
		// Names are joined with spaces first, and trim drops the trailing one; a stack of UniApply
		// then UniAccept yields "UniApply,UniAccept".
		String completionNames = sb.toString().trim().replace(' ', ',');
		if (!completionNames.isEmpty()) {
			NewRelic.getAgent().getTracedMethod().setMetricName("Custom", "CompletableFuture", getClass().getSimpleName(), "postComplete", completionNames);
		} else {
			// An empty stack, or one with only anonymous completions, is named EmptyStack so the
			// metric still has five segments.
			NewRelic.getAgent().getTracedMethod().setMetricName("Custom", "CompletableFuture", getClass().getSimpleName(), "postComplete", "EmptyStack");
		}
		Weaver.callOriginal();
	}
	
	<R,S> boolean biApply(CompletableFuture_instrumentation<R> a, CompletableFuture_instrumentation<S> b, BiFunction<? super R,? super S,? extends T> f, BiApply_instrumentation<R,S,T> c) {
		boolean result = Weaver.callOriginal();
		// Logs after the original call so the boolean it returned is included.
		Utils.logForkJoinTask("biApply is returning {0}, this is {1}, a is {2}, b is {3}, f: {4}, c: {5}", result, this, a, b, f, c);
		return result;
	}
	
	/**
	 * dispatcher=true makes this a transaction entry point when no transaction is active.
	 */
	@Trace(dispatcher=true)
    private <U,V> CompletableFuture_instrumentation<V> biApplyStage(Executor e, CompletionStage<U> o, BiFunction<? super T,? super U,? extends V> f) {
    	// The second stage may be any CompletionStage; the original reads it through toCompletableFuture,
    	// so its result and stack fields are logged from that future.
    	CompletableFuture_instrumentation<U> cf = (CompletableFuture_instrumentation<U>)(CompletionStage<U>)o.toCompletableFuture();
    	
    	Utils.logForkJoinTask("enter biApplyStage, this is {0}, o is {1}, this.result {2}, o.result: {3}, this.stack: {4}. o.stack: {5}", this, cf, this.result, cf.result, this.stack, cf.stack);
    	CompletableFuture_instrumentation<V> result = Weaver.callOriginal();
    	
    	// result.stack is read from the returned future, so this relies on the original returning
    	// non-null.
    	Utils.logForkJoinTask("exit biApplyStage, this is {0}, o is {1}, result is {2}, this.stack {3}, o.stack: {4}, return stack: {5}", this, cf, result, this.stack, cf.stack, result.stack);

    	return result;
    }
    
    static CompletableFuture_instrumentation<Void> asyncRunStage(Executor e, Runnable f) {
        // When getWrapper returns null, f is left as given; otherwise the original receives the
        // wrapper, because callOriginal uses the current parameter values.
        NRRunnable wrapper = Utils.getWrapper(f);
		if (wrapper != null) {
			f = wrapper;
		}
        return Weaver.callOriginal();
    }

    static <U> CompletableFuture_instrumentation<U> asyncSupplyStage(Executor e, Supplier<U> f) {
        // Passes the supplier through unchanged; only the AsyncSupply constructor inspects it.
        return Weaver.callOriginal();
    }
}
