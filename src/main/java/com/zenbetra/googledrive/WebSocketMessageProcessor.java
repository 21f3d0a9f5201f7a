/*
 * Separates receiving messages from handling them. Callers put strings into a bounded queue of
 * 10,000, and a single daemon thread started by the constructor takes them in order and hands each
 * to the processor. This means the processor only ever runs on that one thread. An offer waits up
 * to 100 ms, and a message that still does not fit is dropped with a stderr note.
 */
package com.zenbetra.googledrive;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class WebSocketMessageProcessor {

	private final BlockingQueue<String> queue;
	private final Thread                consumer;
	private final Consumer<String>      processor;
	private volatile int                lastLoggedSize = 0;

	/**
	 * Create a new WebSocketMessageProcessor.
	 *
	 * @param processor Consumer that receives each message string to process.
	 */
	public WebSocketMessageProcessor(Consumer<String> processor) {
		this.queue     = new LinkedBlockingQueue<>(10_000);
		this.processor = processor;

		this.consumer  = new Thread(this::consume, "ws-single-consumer");
		// Daemon, so this consumer never keeps the JVM alive.
		this.consumer.setDaemon(true);
		this.consumer.start();
	}

	/**
	 * Enqueue a message for asynchronous processing.
	 *
	 * @param message The message string.
	 */
	public void enqueue(String message) {
		int size = queue.size();
		// A size of 10 or more is printed only when it sets a new high. For sizes 10, 12, 11, it
		// prints 10 and 12 but not 11.
		if (size >= 10 && size > lastLoggedSize) {
			System.out.println("Queue size reached: " + size);
			lastLoggedSize = size;
		}

		boolean added = false;
		try {
			added = queue.offer(message, 100, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}

		if (!added) {
			handleOverflow(message);
		}
	}

	private void consume() {
		while (!Thread.currentThread().isInterrupted()) {
			try {
				String msg = queue.take();
				// Any exception from the processor is caught below, so one failing message does
				// not stop the loop.
				processor.accept(msg);
				// Reset lastLoggedSize once the queue drops below the logging threshold
				if (queue.size() < 10 ) {
					lastLoggedSize = 0;
				}
			} catch (InterruptedException e) {
				// Restoring the interrupt flag ends the while loop and the consumer thread.
				Thread.currentThread().interrupt();
			} catch (Exception e) {
				handleProcessingError(e);
			}
		}
	}

	private void handleOverflow(String message) {
		System.err.println("Queue overflow, message dropped");
	}

	private void handleProcessingError(Exception e) {
		System.err.println("Processing error: " + e.getMessage());
	}
}
