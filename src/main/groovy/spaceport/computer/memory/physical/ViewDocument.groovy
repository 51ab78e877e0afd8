/*
 * A design document, _design/<id>, holding JavaScript map views.
 */
package spaceport.computer.memory.physical

class ViewDocument extends Document {

	def customProperties = ['language', 'views']

	String language = 'javascript'
	Map views = [:]

	static ViewDocument get(String id, String database) {
		return getAs(ViewDocument, '_design/' + id, database) as ViewDocument
	}

	/** Sets the view's map function unless it already has this one. */
	ViewDocument setViewIfNeeded(String name, String map) {
		if (views[name]?.map != map) views[name] = [map: map]
		return this
	}
}
