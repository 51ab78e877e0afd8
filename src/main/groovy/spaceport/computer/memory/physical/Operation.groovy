/*
 * What a write to the memory core answered: whether it worked, and the reply.
 */
package spaceport.computer.memory.physical

import groovy.json.JsonSlurper

class Operation {
	boolean wasSuccessful
	Map reply = [:]

	/** Made from the result map of spaceport.communications.http.HTTP. */
	static Operation fromResponse(Map response) {
		def reply = response.body ? new JsonSlurper().parseText(response.body as String) : [:]
		return new Operation(wasSuccessful: response.statusCode in 200..299, reply: reply instanceof Map ? reply : [result: reply])
	}
}
