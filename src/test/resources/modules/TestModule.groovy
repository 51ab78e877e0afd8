/*
 * Registers handlers that the server's alert annotations run for request events. Route handlers
 * write plain text or JSON bodies, and the 'on page hit' handler adds a Page-Hit header carrying
 * the target. Other handlers count hits in the dock, throw an exception, create an account, or
 * check a login.
 */
import groovy.json.JsonBuilder
import spaceport.computer.alerts.Alert
import spaceport.computer.alerts.results.HttpResult
import spaceport.personnel.Client
import spaceport.personnel.ClientDocument

class TestModule {
	@Alert('on /hello hit')
	static hello(HttpResult r) { r.context.response.writer.write('hello') }

	@Alert('on /boom hit')
	static boom(HttpResult r) { throw new IllegalStateException('boom') }

	@Alert('on page hit')
	static pageHit(HttpResult r) { r.context.response?.setHeader('Page-Hit', r.context.target) }

	@Alert('on /echo POST')
	static echo(HttpResult r) {
		def file = r.context.data.file
		// The tags come from every tag value. The file is written as name:content, and it is null
		// when no file was sent.
		r.context.response.writer.write(new JsonBuilder([name: r.context.data.name, tags: r.context.list('tag'),
			file: file ? file.name + ':' + new String(file.data as byte[]) : null]).toString())
	}

	@Alert('on /dock hit')
	static dock(HttpResult r) {
		// A missing count counts as 0, so the first hit writes 1 and the next hit with the same
		// dock writes 2.
		r.context.dock.count = (r.context.dock.count ?: 0) + 1
		r.context.response.writer.write(r.context.dock.count.toString())
	}

	@Alert('on /signup POST')
	static signup(HttpResult r) {
		// A null result is reported as 'exists', and the name is set only on a created account.
		def account = ClientDocument.createNewClientDocument(r.context.data.id, r.context.data.password)
		account?.setName(r.context.data.name)
		r.context.response.writer.write(account ? 'created' : 'exists')
	}

	@Alert('on /login POST')
	static login(HttpResult r) {
		// A null client, meaning authentication failed, is answered with 'refused'.
		def client = Client.getAuthenticatedClient(r.context.data.id, r.context.data.password)
		r.context.response.writer.write(client ? client.userID : 'refused')
	}
}
