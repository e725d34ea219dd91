/*
 * Prints an exception's message with the free heap measured right after a garbage collection
 * request, then the message again and its stack trace.
 */
package app.core;

import app.render.Renderable;

public final class TraceLog implements Renderable {

	public static void printTrace(Exception e) {

		String str;
		str = "   !!! " + e.getMessage();

		long freeMemory;

		System.gc();
		freeMemory = Runtime.getRuntime().freeMemory();

		System.out.print( "Trace memory (" + freeMemory + ") > ");
		System.out.println(str);

		System.out.print("Trace > ");
		System.out.println(e.getMessage());
		e.printStackTrace();

	}
	

}
