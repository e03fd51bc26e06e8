package com.nr.instrumentation.util.concurrent;

import static org.junit.Assert.*;
import static org.mockito.AdditionalAnswers.delegatesTo;
import static org.mockito.Mockito.*;

import com.newrelic.api.agent.StandInAgent;
import com.newrelic.api.agent.Token;
import com.newrelic.api.agent.Transaction;
import com.nr.instrumentation.executors.NRRunnable;
import com.nr.instrumentation.executors.Utils;
import com.nr.instrumentation.util.concurrent.Example.UniApply;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.junit.Test;

public class CompletableFutureInstrumentationTest {

	/**
	 * A second completion type with its own simple name, so the postComplete name can list two
	 * entries.
	 */
	static class UniAccept extends UniApply {}

	/**
	 * Runs the work on a new thread, which has no transaction, and rethrows what failed there.
	 */
	private static void onOtherThread(Runnable work) throws Exception {
		FutureTask<Void> task = new FutureTask<>(work, null);
		new Thread(task).start();
		// get() waits for the thread and wraps a failure there in an ExecutionException, so
		// assertions on the other thread still fail the test.
		task.get();
	}

	@SuppressWarnings("unchecked")
	private static CompletableFuture_instrumentation<Object> future() {
		// Mockito runs the no-argument constructor and lets every call reach the real code.
		return mock(CompletableFuture_instrumentation.class, withSettings().useConstructor().defaultAnswer(CALLS_REAL_METHODS));
	}

	@Test
	public void runAsyncWrapperCarriesTheTransactionOnlyFromInsideOne() throws Exception {
		Transaction transaction = StandInAgent.startTransaction();
		AtomicInteger runs = new AtomicInteger();
		onOtherThread(Utils.getWrapper(() -> {
			assertSame(transaction, StandInAgent.currentTransaction());
			runs.incrementAndGet();
		}));
		assertEquals(1, runs.get());
		// The new thread has no transaction, so its token is inactive, getActiveToken expires it
		// and returns null, and no wrapper exists to run.
		onOtherThread(() -> assertNull(Utils.getWrapper(runs::incrementAndGet)));
	}

	@Test
	public void asyncTaskLinksItsTokenUnlessItsWorkCarriesItsOwn() throws Exception {
		Transaction transaction = StandInAgent.startTransaction();
		NRRunnable wrapper = Utils.getWrapper(() -> {});
		ForkJoinTask_instrumentation<Void> run = new CompletableFuture_instrumentation.AsyncRun_instrumentation(null, wrapper) {};
		Token token = run.token;
		onOtherThread(() -> {
			run.exec();
			// The task's exec must not link, because the wrapper links its own token when it runs.
			assertNull(StandInAgent.currentTransaction());
			wrapper.run();
			assertSame(transaction, StandInAgent.currentTransaction());
		});
		assertFalse(token.isActive());

		// A plain supplier carries no token, so here exec links the task's own.
		ForkJoinTask_instrumentation<Void> supply = new CompletableFuture_instrumentation.AsyncSupply<Object>(null, () -> null) {};
		onOtherThread(() -> {
			supply.exec();
			assertSame(transaction, StandInAgent.currentTransaction());
		});
	}

	@Test
	public void completionLinksOnceWhicheverRunsFirst() throws Exception {
		Transaction transaction = StandInAgent.startTransaction();
		List<Consumer<UniApply>> calls = Arrays.asList(UniApply::exec, UniApply::run, completion -> completion.tryFire(1));
		for (Consumer<UniApply> first : calls) {
			UniApply completion = new UniApply();
			Token token = completion.token = mock(Token.class, delegatesTo(completion.token));
			onOtherThread(() -> {
				first.accept(completion);
				assertSame(transaction, StandInAgent.currentTransaction());
				calls.forEach(call -> call.accept(completion));
			});
			verify(token).linkAndExpire();
		}
	}

	@Test
	public void completionsAreNamed() {
		UniApply completion = new UniApply();
		completion.exec();
		assertEquals("Custom/Completion/UniApply/exec", StandInAgent.metricName());
		completion.run();
		assertEquals("Custom/Completion/UniApply/run", StandInAgent.metricName());
		String[] modes = {"NESTED", "SYNC", "ASYNC", "UNKNOWN"};
		// Mode is offset by one into the array: -1 gives NESTED and 2 gives UNKNOWN.
		for (int mode = -1; mode <= 2; mode++) {
			completion.tryFire(mode);
			assertEquals("Custom/Completion/UniApply/tryFire/" + modes[mode + 1], StandInAgent.metricName());
		}
		completion.claim();
		assertEquals("Custom/UniCompletion/UniApply/claim", StandInAgent.metricName());
	}

	@Test
	public void postCompleteIsNamedAfterThePendingStack() {
		CompletableFuture_instrumentation<Object> future = future();
		String name = "Custom/CompletableFuture/" + future.getClass().getSimpleName() + "/postComplete/";
		future.stack = new UniApply();
		future.stack.next = new UniAccept();
		future.postComplete();
		assertEquals(name + "UniApply,UniAccept", StandInAgent.metricName());
		// An anonymous subclass has an empty simple name, and the expected name leaves that entry
		// out.
		future.stack = new UniApply() {};
		future.stack.next = new UniAccept();
		future.postComplete();
		assertEquals(name + "UniAccept", StandInAgent.metricName());
		future.stack = null;
		future.postComplete();
		assertEquals(name + "EmptyStack", StandInAgent.metricName());
	}

	@Test
	public void thenCombineInternalsAreLogged() {
		CompletableFuture_instrumentation<Object> future = future();
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// StandInAgent logs to System.err; the finally block restores it even if a call throws.
		System.setErr(new PrintStream(log, true));
		try {
			future.biApply(null, null, null, null);
			future.bipush(future, null);
		} finally {
			System.setErr(err);
		}
		assertTrue(log.toString().contains("biApply is returning false, this is " + future + ", a is null"));
		assertTrue(log.toString().contains(".bipush(" + future + ",null)"));
		// The overload that takes an exception prints its stack trace, whose first line names the
		// exception and its message.
		assertTrue(log.toString().contains("java.lang.Exception: call to bipush"));
	}
}
