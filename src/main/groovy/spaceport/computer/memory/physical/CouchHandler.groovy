/*
 * The main memory core: a CouchDB client on the configured address, talking HTTP through the
 * project's own HTTP class.
 */
package spaceport.computer.memory.physical

import groovy.json.JsonSlurper
import spaceport.communications.http.HTTP

class CouchHandler {

	final String address

	CouchHandler(String address) {
		this.address = (address ?: 'http://127.0.0.1:5984').replaceAll('/+$', '')
	}

	/** The URL of a database, or of a document in it. */
	String url(String database, String id = null) {
		def url = address + '/' + encode(database)
		if (id == null) return url
		return url + '/' + (id.startsWith('_design/') ? '_design/' + encode(id.substring(8)) : encode(id))
	}

	private static String encode(String part) {
		return URLEncoder.encode(part, 'UTF-8').replace('+', '%20')
	}

	boolean containsDatabase(String database) {
		return HTTP.get(url(database)).statusCode == 200
	}

	Operation createDatabase(String database) {
		return Operation.fromResponse(HTTP.put(url(database)))
	}

	/** The stored document as the given Document class, or null when absent. */
	def getDoc(String id, String database, Class type) {
		def response = HTTP.get(url(database, id))
		if (response.statusCode != 200) return null
		Document document = type.newInstance() as Document
		document.load(new JsonSlurper().parseText(response.body as String) as Map, database)
		return document
	}
}
