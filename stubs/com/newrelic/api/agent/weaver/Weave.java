// Stand-in for the agent's API; the agent supplies the real one.
package com.newrelic.api.agent.weaver;

public @interface Weave {

	MatchType type() default MatchType.ExactClass;

	String originalName() default "";
}
