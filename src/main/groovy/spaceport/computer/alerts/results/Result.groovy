/*
 * What an alert hands to each handler and back to its caller: the context it was fired with,
 * whether any handler ran, and whether a handler cancelled it.
 */
package spaceport.computer.alerts.results

class Result {
	def context
	boolean called = false
	boolean cancelled = false
}
