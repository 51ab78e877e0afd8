/*
 * Prints the server's messages: plain lines, debug lines (only in debug mode), errors, and timed
 * operations that start under an id and end with their duration.
 */
package spaceport.bridge

import java.util.concurrent.ConcurrentHashMap
import spaceport.Spaceport

class Command {

	private static final Map<String, Map> operations = new ConcurrentHashMap<>()
	private static final Map<String, Integer> colours = [GRAY: 90, RED: 31, GREEN: 32, YELLOW: 33, BLUE: 34]

	static void println(def message) {
		System.out.println(message)
	}

	static void debug(def message) {
		if (Spaceport.inDebugMode) System.out.println(message)
	}

	static void error(def message) {
		System.err.println(message)
	}

	static void startOperation(String id, String description, String colour) {
		operations.put(id, [description: description, colour: colours[colour] ?: 0, start: System.currentTimeMillis()])
	}

	/** An unknown id is no error. */
	static void endOperation(String id) {
		def operation = id == null ? null : operations.remove(id)
		if (operation)
			debug "\u001B[${operation.colour}m${operation.description} took ${System.currentTimeMillis() - operation.start}ms\u001B[0m"
	}
}
