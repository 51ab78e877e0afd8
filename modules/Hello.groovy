/*
 * Counts hits on / in the request context's dock and answers with the running count.
 */
import spaceport.computer.alerts.Alert
import spaceport.computer.alerts.results.HttpResult

class Hello {
	@Alert('on / hit')
	static _root(HttpResult r) {
		r.context.dock.visits = (r.context.dock.visits ?: 0) + 1
		r.context.response.writer.write("Hello! Visit ${r.context.dock.visits}")
	}
}
