/*
 * Declares one operation, publish, which takes one message string; implementations decide how it
 * is delivered.
 */
package com.welrozo.ppdrconference.interfaces;

public interface RedisMessagePublisherInterface {
	public void publish(final String message);

}
