/*
 * The rows of a view of a design document; each row has its id, key and value.
 */
package spaceport.computer.memory.physical

import groovy.json.JsonSlurper
import spaceport.Spaceport
import spaceport.communications.http.HTTP

class View {

	List<Map> rows = []

	/** No rows when the view can't be read. */
	static View get(String design, String view, String database) {
		def response = HTTP.get(Spaceport.main_memory_core.url(database, '_design/' + design) + '/_view/' + URLEncoder.encode(view, 'UTF-8'))
		if (response.statusCode != 200) return new View()
		return new View(rows: new JsonSlurper().parseText(response.body as String).rows as List)
	}
}
