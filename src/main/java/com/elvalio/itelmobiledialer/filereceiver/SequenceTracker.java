/*
 * Tracks which chunks of one segment have arrived, keeping the missing slot indices in a doubly
 * linked list threaded through a reusable slot array. A slot's index is the chunk sequence minus
 * segment * 32768; prev -1 marks the head and next -2 marks the tail. markReceived unlinks a slot
 * and decrements the pending count, and reset reuses the same array for a later segment. All
 * public methods are synchronized on the tracker.
 */
package com.elvalio.itelmobiledialer.filereceiver;

import app.logging.AppLogger;

/**
 * A lightweight util class to track the received file chunks of a segment and
 * keep the not yet received ones in a linked list so that the missing chunks
 * can be easily determined
 */
public final class SequenceTracker {

	/**
	 * Must equal AbstractTransfer.segmentSize so both classes agree on segment boundaries.
	 */
	private static final int SEGMENT_SIZE = 32768;

	private int segment;
	private Slot[] slots;
	private int head;
	private int tail;
	private int cursor;
	private int pending;
	private int size;

	public SequenceTracker(int segment, int size) {
		slots = new Slot[size];
		for (int i = 0; i < slots.length; i++) {
			slots[i] = new Slot();
		}

		init(segment, size);
	}

	/**
	 * The slot array never grows, so the size first given to the constructor is the upper bound
	 * for later segments.
	 */
	public synchronized void reset(int segment, int size) {
		if (size > this.slots.length) {
			throw new ArrayIndexOutOfBoundsException(
					"The new size must be less or equal to the initialized one");
		}

		init(segment, size);
	}

	private synchronized void init(int segment, int size) {
		this.segment = segment;
		head = 0;
		tail = size - 1;
		cursor = 0;
		pending = size;
		this.size = size;

		// A single slot is both head and tail, so it gets both sentinels.
		if (size == 1) {
			this.slots[0].prev = -1;
			this.slots[0].next = -2;
			this.slots[0].received = false;
		} else {
			for (int i = 0; i < size; i++) {
				slots[i].received = false;
				if (i == head) {
					slots[i].prev = -1;
					slots[i].next = i + 1;
				} else if (i == tail) {
					slots[i].prev = i - 1;
					slots[i].next = -2;
				} else {
					slots[i].prev = i - 1;
					slots[i].next = i + 1;
				}
			}
		}
	}

	/**
	 * The caller must check isReceived first, because this decrements pending without checking
	 * whether the slot was already received; sequences from earlier segments are ignored. Example:
	 * in segment 1, sequence 32770 maps to slot 2.
	 */
	public synchronized void markReceived(int seq) {
		if (seq / SEGMENT_SIZE < this.segment) {
			AppLogger.debug("SequenceId from old segment so returning. The id :"
					+ seq);
			return;
		}
		int difference = seq - this.segment * SEGMENT_SIZE;

		pending--;
		slots[difference].received = true;
		// A slot that is both head and tail was the last missing one, so nothing is left to
		// unlink.
		if (difference == head && difference == tail) {

		} else {
			if (difference == head) {
				slots[slots[difference].next].prev = -1;
				head = slots[difference].next;
			} else if (difference == tail) {
				slots[slots[difference].prev].next = -2;
				tail = slots[difference].prev;
			} else if (difference > head || difference < tail) {
				slots[slots[difference].next].prev = slots[difference].prev;

				slots[slots[difference].prev].next = slots[difference].next;
			}
		}
	}

	public synchronized int getHead() {
		return head;
	}

	public synchronized void resetCursor() {
		this.cursor = head;
	}

	/**
	 * Moves the cursor to the next missing slot; -2 marks the end of the list.
	 */
	public synchronized int nextCursor() {
		this.cursor = slots[cursor].next;
		return this.cursor;
	}

	public synchronized int getPendingCount() {
		return pending;
	}

	public synchronized boolean isReceived(int seq) {
		if (seq / SEGMENT_SIZE < this.segment) {
			AppLogger.debug("SequenceId from old segment so returning. The id :"
					+ seq);
			return true;
		}
		int difference = seq - this.segment * SEGMENT_SIZE;
		// Sequences beyond this segment's size are reported as received so they are not counted.
		if (difference < 0 || difference >= getCapacity()) {
			AppLogger.debug("This sequenceId should not yet been received :| ");
			return true;
		}

		return slots[difference].received;
	}

	private synchronized int getCapacity() {
		return size;
	}

	private final class Slot {
		public boolean received;
		public int next;
		public int prev;

		public Slot() {
			received = false;
			next = 0;
			prev = 0;
		}
	}

}
