/*
 * A document in a CouchDB database of the main memory core. _id, _rev, type, fields, cargo and
 * the properties that a subclass names in customProperties are what is stored.
 */
package spaceport.computer.memory.physical

import spaceport.Spaceport
import spaceport.communications.http.HTTP

class Document {

	String _id
	String _rev
	String type
	Map fields = [:]
	Map cargo = [:]
	def customProperties = []

	/** The database the document lives in; not stored. */
	String database

	/** The stored document, or a new unsaved one with that id. */
	static Document getAs(Class type, String id, String database) {
		def document = Spaceport.main_memory_core.getDoc(id, database, type)
		if (document == null) {
			document = type.newInstance() as Document
			document._id = id
			document.database = database
		}
		return document
	}

	static boolean exists(String id, String database) {
		return HTTP.get(Spaceport.main_memory_core.url(database, id)).statusCode == 200
	}

	void load(Map stored, String database) {
		this.database = database
		_id = stored._id
		_rev = stored._rev
		type = stored.type
		fields = stored.fields as Map ?: [:]
		cargo = stored.cargo as Map ?: [:]
		getCustomProperties().each { name -> if (stored.containsKey(name)) this."$name" = stored[name] }
	}

	Operation save() {
		def stored = [_id: _id, type: type, fields: fields, cargo: cargo]
		if (_rev) stored._rev = _rev
		getCustomProperties().each { name -> stored[name] = this."$name" }
		def operation = Operation.fromResponse(HTTP.put(Spaceport.main_memory_core.url(database, _id), [body: stored]))
		if (operation.wasSuccessful) _rev = operation.reply.rev
		return operation
	}
}
