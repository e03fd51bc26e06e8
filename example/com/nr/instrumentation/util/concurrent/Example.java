package com.nr.instrumentation.util.concurrent;

import com.newrelic.api.agent.StandInAgent;
import com.newrelic.api.agent.Transaction;
import com.nr.instrumentation.executors.Utils;

/**
 * Plays the agent's part on the stand-in API in stubs/: starts a transaction, takes two of the
 * paths that CompletableFuture would, each on another thread, and prints what the extension did.
 */
public class Example {

	/**
	 * A completion for thenApply, named as the JDK names it.
	 */
	static class UniApply extends CompletableFuture_instrumentation.UniCompletion_instrumentation<Object, Object> {
		UniApply() {
			super(null, null, null);
		}
	}

	public static void main(String[] args) throws InterruptedException {
		Transaction transaction = StandInAgent.startTransaction();

		UniApply completion = new UniApply();
		runOnAnotherThread(() -> {
			completion.tryFire(1);
			System.out.println("thenApply: " + StandInAgent.metricName() + ", thread joined the transaction: "
					+ (StandInAgent.currentTransaction() == transaction));
		});

		// asyncRunStage's path: the caller's runnable swapped for the wrapper.
		runOnAnotherThread(Utils.getWrapper(() -> System.out.println("runAsync: work ran inside the transaction: "
				+ (StandInAgent.currentTransaction() == transaction))));
	}

	private static void runOnAnotherThread(Runnable work) throws InterruptedException {
		Thread thread = new Thread(work);
		thread.start();
		thread.join();
	}
}
