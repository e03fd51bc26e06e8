// Stand-in for the agent's API; the agent supplies the real one.
package com.newrelic.api.agent;

import java.util.logging.Level;

public interface Logger {

	void log(Level level, String pattern, Object... parts);

	void log(Level level, Throwable t, String pattern, Object... parts);
}
