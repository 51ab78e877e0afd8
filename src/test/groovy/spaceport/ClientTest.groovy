/*
 * Tests Client and ClientRegistry in process: generated IDs, cookies and the docks that move with
 * them, logging in and out, which client getClient picks, and pruning. LiveSocket reports itself
 * connected without opening a connection. That lets these tests give a client a live socket.
 */
package spaceport

import org.junit.After
import org.junit.Test
import spaceport.communications.socket.SocketHandler
import spaceport.personnel.Client
import spaceport.personnel.ClientRegistry

class ClientTest {

	/** A socket that reports itself connected, without a connection. */
	static class LiveSocket extends SocketHandler {
		boolean isConnected() { true }
	}

	/**
	 * Compares by identity, so an equal but different Client does not count as registered.
	 */
	static boolean registered(Client client) { ClientRegistry.activeClients.any { it.is(client) } }

	/**
	 * Tests change config.http, so it is removed after each one.
	 */
	@After
	void resetSettings() { Spaceport.config.remove('http') }

	@Test
	void identityCookiesAndLogOut() {
		def first = Client.getNewClient('cookie-a')
		// A new client's ID is 'client-' followed by six letters or digits.
		assert first.userID ==~ /client-[A-Za-z0-9]{6}/ && registered(first)
		assert Client.getClient(first.userID).is(first)
		def unknown = Client.getClient('id-' + 6.randomID())
		assert registered(unknown)

		first.getDock('cookie-a').set('x', 1)
		def second = Client.getNewClient('cookie-b')
		second.attachCookie('cookie-a')
		assert Client.getClientByCookie('cookie-a').is(second)
		assert second.getDock('cookie-a').get('x') == 1
		// After cookie-a moves to second, first's dock for it is empty, so the Cargo reads as
		// false.
		assert !first.getDock('cookie-a')

		second.authenticate('member-1')
		assert second.userID == 'member-1' && second.authenticated
		second.deauthenticate('cookie-a')
		// Removing one of two cookies keeps the login. Removing the last one logs out, unregisters
		// the client and leaves it inactive even with a socket attached.
		assert second.authenticated && registered(second)
		second.attachSocketHandler(new LiveSocket())
		second.deauthenticate('cookie-b')
		assert !second.authenticated && !registered(second) && !second.active

		def third = Client.getNewClient('cookie-c')
		third.attachCookie('cookie-d')
		third.authenticate('member-2')
		third.deauthenticateAll()
		// deauthenticateAll also drops the cookies, so cookie-d no longer finds a client.
		assert !third.authenticated && !registered(third) && Client.getClientByCookie('cookie-d') == null
	}

	@Test
	void getClientPrefersTheOneWithALiveSocket() {
		String id = 'twin-' + 6.randomID()
		def idle = Client.getClient(id)
		def live = Client.getClient('other-' + 6.randomID())
		live.authenticate(id)
		def socket = new LiveSocket()
		live.attachSocketHandler(socket)
		// Two clients share the ID, and getClient gives the one with a live socket until that
		// socket is removed.
		assert Client.getClient(id).is(live)
		assert Client.getClientByHandler(socket).is(live)
		live.removeSocketHandler(socket)
		assert Client.getClient(id).is(idle)
	}

	@Test
	void pruningReleasesExpiredClientsAtMostOnceAMinute() {
		def provisional = Client.getNewClient('p-' + 6.randomID())
		provisional.markProvisional()
		def guest = Client.getNewClient('g-' + 6.randomID())
		def member = Client.getNewClient('m-' + 6.randomID())
		member.authenticate('member-' + 6.randomID())
		def active = Client.getNewClient('a-' + 6.randomID())
		active.markProvisional()
		active.attachSocketHandler(new LiveSocket())
		long now = System.currentTimeMillis()

		long later = now + 600000
		// A last prune 59999 ms ago is under a minute, so nothing is pruned. At exactly 60000 ms
		// the prune runs.
		ClientRegistry.lastPrune.set(later - 59999)
		ClientRegistry.pruneIfDue(later)
		assert registered(provisional)
		ClientRegistry.lastPrune.set(later - 60000)
		ClientRegistry.pruneIfDue(later)
		// Ten minutes on, the provisional client is gone and the plain guest stays.
		assert !registered(provisional) && registered(guest)

		Spaceport.config.http = ['spaceport cookie expiration': 5, 'provisional client timeout': 0]
		// A timeout of 0 is read as 600000 ms.
		assert ClientRegistry.provisionalTimeoutMillis() == 600000
		ClientRegistry.prune(now + 5000)
		// With an expiration of 5, pruning at now + 5000 drops the guest. The authenticated member
		// stays, and so does the client with a live socket.
		assert !registered(guest) && registered(member) && registered(active)
	}
}
