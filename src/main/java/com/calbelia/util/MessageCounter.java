package com.calbelia.util;

/**
 * Numbers the chat messages this client sends (their sender message id), counting from 0 in each
 * process.
 */
public class MessageCounter {

	/** The id the next sent chat message gets; the request builders post-increment it. */
	public static int nextId = 0;
}
