/*
 * Tracks file locations awaiting generation in two shared lists guarded by one lock. queue adds to
 * both lists, deQueue removes from both, and deQueuePage clears only the page entry, so a location
 * can stay queued after its page is cleared.
 */
package com.bravoria.soda.utilities;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

public class generateQueue
{
	private static LinkedList que = new LinkedList();
	private static LinkedList quedPages = new LinkedList();
	private static final Object critSec = new Object();
	
	public static boolean isQueued(String fileLoc)
	{
		synchronized (critSec) {
			return que.contains(fileLoc);
		}
	}

	public static boolean isPageQueued(String fileLoc)
	{
		synchronized (critSec) {
			return quedPages.contains(fileLoc);
		}
	}
	
	public static boolean stillQueued(String fileLoc)
	{
		return isQueued(fileLoc);
	}
	
	public static boolean pageStillQueued(String fileLoc)
	{
		return isPageQueued(fileLoc);
	}
	
	/**
	 * Duplicates are not checked, and remove drops only the first match, so a location queued
	 * twice needs two deQueue calls.
	 */
	public static void queue(String fileLoc)
	{
		synchronized (critSec) {
			que.add(fileLoc);
			quedPages.add(fileLoc);
		}
	}
	
	public static void deQueue(String fileLoc)
	{
		synchronized (critSec) {
			que.remove(fileLoc);
			quedPages.remove(fileLoc);
		}
	}
	
	public static void deQueuePage(String fileLoc)
	{
		synchronized (critSec) {
			quedPages.remove(fileLoc);
		}
	}
	
	/**
	 * Returns a copy, so later queue changes do not show in it; duplicates collapse and order is
	 * lost.
	 */
	public static Set entries()
	{
		synchronized (critSec) {
			return Collections.synchronizedSet(new HashSet(que));
		}
	}
	
	public static int getCurrentPosition(String FileLocation){
		synchronized (critSec) {
			return que.indexOf(FileLocation);
		}
	}

	public static int getQueueCount(){
		return que.size();
	}	
}
