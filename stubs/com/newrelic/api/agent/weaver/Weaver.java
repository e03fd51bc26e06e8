// Stand-in for the agent's API; the agent supplies the real one.
package com.newrelic.api.agent.weaver;

import java.lang.reflect.Method;

public final class Weaver {

	private Weaver() {}

	/**
	 * Nothing is woven here, so this returns what an original that does nothing would: false where
	 * the calling method returns boolean, else null.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T callOriginal() {
		StackTraceElement caller = new Throwable().getStackTrace()[1];
		try {
			for (Method method : Class.forName(caller.getClassName()).getDeclaredMethods()) {
				if (method.getName().equals(caller.getMethodName()) && method.getReturnType() == boolean.class) {
					return (T) Boolean.FALSE;
				}
			}
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		return null;
	}
}
