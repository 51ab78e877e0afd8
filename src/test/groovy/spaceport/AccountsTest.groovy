/*
 * Tests client accounts through the HTTP routes and through ClientDocument and Client directly,
 * against the CouchDB 'test-users' database: signup and login, HTML stripped from stored fields,
 * password hashing, alerts for failed or cancelled logins, and docks kept in the client document.
 * The class's own @Alert handlers are registered after start(). One handler records failed logins,
 * and the other refuses any ID that starts with 'cancel-'.
 */
package spaceport

import org.junit.BeforeClass
import org.junit.Test
import spaceport.computer.Alerts
import spaceport.computer.alerts.Alert
import spaceport.computer.alerts.results.Result
import spaceport.computer.memory.physical.View
import spaceport.personnel.Client
import spaceport.personnel.ClientDocument

import static spaceport.TestServer.*

class AccountsTest {

	// Contexts of every 'on client auth failed' alert. The list is static and shared by all tests,
	// so the test that checks it clears it first.
	static List failures = []

	@BeforeClass
	static void startServer() {
		start()
		Alerts.register(AccountsTest)
	}

	// Records the alert's context, such as [userID: id, exists: true], in the order the alerts
	// fire.
	@Alert('on client auth failed')
	static authFailed(Result r) { failures << r.context }

	// Setting cancelled on the Result refuses the login, so getAuthenticatedClient is expected to
	// give null for these IDs.
	@Alert('on client auth')
	static auth(Result r) { r.cancelled = r.context.userID.startsWith('cancel-') }

	// Eight random letters and digits from the Integer.randomID extension, so each run makes fresh
	// accounts in the shared database.
	static String newId(String prefix = 'user-') { prefix + 8.randomID() }

	// Sends the form as an urlencoded POST and gives back the response text.
	static String post(String path, String form) {
		text(call('POST', path, ['Content-Type': 'application/x-www-form-urlencoded'], form.bytes))
	}

	@Test
	void accountIsCreatedAndLogsInOverHttp() {
		String id = newId()
		// A second signup with the same ID must answer 'exists' without touching the first
		// password, which still logs in below.
		assert post('/signup', "id=$id&password=secret&name=<b>Ann</b>") == 'created'
		assert post('/signup', "id=$id&password=other&name=Bo") == 'exists'
		assert post('/login', "id=$id&password=secret") == id
		assert post('/login', "id=$id&password=wrong") == 'refused'

		def stored = ClientDocument.getClientDocument(id)
		assert stored.name == 'Ann' && stored.type == 'user'
		// '$2a$10$' is a bcrypt hash of cost 10, the cost used when config has no 'auth' entry.
		assert stored.fields.'key-code'.startsWith('$2a$10$') && stored.checkPassword('secret')
		assert View.get('user-views', 'authenticate', 'test-users').rows.find { it.id == id }.value.name == 'Ann'
	}

	@Test
	void fieldsNotesAndPermissionsAreCleanedAndStored() {
		String id = newId()
		def account = ClientDocument.createNewClientDocument(id, 'pw')
		account.setEmail('<i>a@b.c</i>')
		account.setPhone('<script>x</script>555')
		account.updateStatus('<p>away</p>')
		account.addNote('<b>bold</b><script>bad()</script>')
		account.addPermission('admin')
		account.addPermission('admin')
		// The note key is later compared as a number with the note's updated time.
		String key = account.notes.keySet().first()

		def stored = ClientDocument.getClientDocument(id)
		assert [stored.email, stored.phone, stored.status] == ['a@b.c', '555', 'away']
		// The <b> tag survives but the script is removed, so notes keep basic formatting.
		assert stored.fetchNote(key).body == '<b>bold</b>'
		assert stored.permissions == ['admin'] && stored.hasPermission('admin')

		// Waits 2 ms so the updated time is strictly greater than the key.
		sleep 2
		stored.updateNote([key: key, body: '<em>new</em><img src=x>'])
		stored.removePermission('admin')
		def again = ClientDocument.getClientDocument(id)
		assert again.fetchNote(key).body == '<em>new</em>'
		assert (again.fetchNote(key).updated as long) > (key as long)
		// Map.clean drops the cleanType entry, so the stored note must not carry one.
		assert !again.fetchNote(key).containsKey('cleanType')
		assert !again.hasPermission('admin')
		assert View.get('user-views', 'authenticate', 'test-users').rows.find { it.id == id }.value.'e-mail' == 'a@b.c'
	}

	@Test
	void passwordsHashedOrPlainAndChanged() {
		def account = ClientDocument.createNewClientDocument(newId(), 'first')
		account.changePassword('second')
		assert !account.checkPassword('first') && account.checkPassword('second')
		// false stores the password unhashed, and checkPassword then compares it as plain text.
		account.changePassword('plain', false)
		def stored = ClientDocument.getClientDocument(account._id)
		assert stored.fields.'key-code' == 'plain' && stored.checkPassword('plain') && !stored.checkPassword('second')
		assert ClientDocument.getClientDocument(newId()) == null

		// A bcrypt cost of 5 gives '$2a$05$'. The finally block removes it so other tests get the
		// default cost again.
		Spaceport.config.auth = ['bcrypt cost': 5]
		try {
			assert ClientDocument.createNewClientDocument(newId(), 'x').fields.'key-code'.startsWith('$2a$05$')
		} finally {
			Spaceport.config.remove('auth')
		}
	}

	@Test
	void logInReportsFailuresAndCanBeCancelled() {
		String id = newId()
		ClientDocument.createNewClientDocument(id, 'pw')
		failures.clear()
		assert Client.getAuthenticatedClient(id, 'bad') == null
		String unknown = newId()
		assert Client.getAuthenticatedClient(unknown, 'pw') == null
		// An existing user with a wrong password reports exists: true, and an unknown ID reports
		// exists: false.
		assert failures == [[userID: id, exists: true], [userID: unknown, exists: false]]

		String cancelled = newId('cancel-')
		ClientDocument.createNewClientDocument(cancelled, 'pw')
		assert Client.getAuthenticatedClient(cancelled, 'pw') == null
		assert !Client.getClient(cancelled).authenticated
	}

	@Test
	void authenticatedClientKeepsItsDockInItsDocument() {
		String id = newId()
		ClientDocument.createNewClientDocument(id, 'pw')
		def client = Client.getAuthenticatedClient(id, 'pw')
		assert client.authenticated
		client.getDock('cookie-1').set('colour', 'blue')
		// The dock is kept in the stored cargo under 'spaceport-docks', keyed by cookie.
		assert ClientDocument.getClientDocument(id).cargo.'spaceport-docks'.'cookie-1' == [colour: 'blue']
		assert client.getDock('cookie-1').get('colour') == 'blue'
	}
}
