/*
 * Tracks each visitor as a Client: an in-memory identity with a user ID, login cookies, weakly
 * held socket handlers and a Cargo store, all reachable through the shared ClientRegistry. Static
 * lookups search the registry's active clients by ID, cookie or handler, and create and register a
 * client when an ID is not found. Authentication checks a password against the users database,
 * sets the flag and runs alerts that can cancel the login. A client leaves the registry when its
 * last cookie is removed, and its sockets are closed then.
 */
package spaceport.personnel

import com.fasterxml.jackson.annotation.JsonIdentityInfo
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.ObjectIdGenerators

import java.beans.Transient
import java.lang.ref.WeakReference

import spaceport.bridge.Command
import spaceport.communications.socket.SocketHandler
import spaceport.computer.Alerts
import spaceport.computer.memory.physical.View
import spaceport.computer.memory.virtual.Cargo

/**
 * Repeated references to the same Client are serialized by its userID property rather than written
 * out again.
 */
@JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator, property = "userID")
public class Client {
    final long created

    private String user_id  // set to "client-" plus a random ID for new clients, or to the given ID
    private volatile long lastSeen
    private volatile boolean provisional = false
    final Cargo cargo = new Cargo()
    private boolean authenticated = false

    private List authenticationCookies = []
    private Set<WeakReference<SocketHandler>> sockets = new HashSet<>()

    protected Client() {
        // The created and lastSeen fields start with the same timestamp.
        created = System.currentTimeMillis()
        lastSeen = created
    }

    @JsonIgnore
    @Transient
    static Client getNewClient() {
        Client client = new Client()
        client.user_id = "client-" + 6.randomID()
        ClientRegistry.registerClient(client)
        return client
    }

    static Client getNewClient(String cookie) {
        Client client = new Client()
        client.user_id = "client-" + 6.randomID()
        // The cookie is attached before the client is registered, so the search in attachCookie
        // only looks at other clients.
        client.attachCookie(cookie)
        ClientRegistry.registerClient(client)
        return client
    }

    /**
     * Gets a client by ID, or creates a new client if not found.
     * The returned client is registered in ClientRegistry if new.
     */
    static Client getClient(String clientId) {
        if (clientId == null) return null
        Client firstMatch = null
        // A client with a connected socket is preferred; otherwise the first registered match is
        // used, so duplicate IDs resolve to the live one.
        for (Client client : ClientRegistry.activeClients) {
            if (client.user_id == clientId) {
                if (client.isActive()) return client
                if (firstMatch == null) firstMatch = client
            }
        }
        if (firstMatch != null) return firstMatch
        Client client = new Client()
        client.user_id = clientId
        ClientRegistry.registerClient(client)
        return client
    }

    static Client getAuthenticatedClient(String user_id, String password) {
        Command.debug("Attempting to authenticate user: " + user_id)
        def authRow = View.get("user-views", "authenticate", ClientDocument.usersDatabase()).rows.find { row ->
            if (row.id == user_id && ClientDocument.getClientDocument(row.id as String)?.checkPassword(password)) {
                Command.debug("Client '${row.id}' authenticated.")
                def client = getClient(row.id as String)
                client.authenticated = true
                return true
            }
            return false

        }
        if (!authRow) {
            Command.debug("Client '$user_id' failed authentication.")
            // The failure alert reports whether the ID exists at all, which tells a wrong password
            // apart from an unknown user.
            Alerts.invoke("on client auth failed", [userID: user_id, exists: ClientDocument.exists(user_id, ClientDocument.usersDatabase())])
            return null
        }
        def client = getClient(authRow.id as String)
        def result = Alerts.invoke("on client auth", [userID: user_id, client: client])
        // An alert handler can cancel the login; the flag set during the search is then cleared
        // and null is returned.
        if (result.cancelled) {
            Command.debug("Client '$user_id' authentication cancelled.")
            client.authenticated = false
            return null
        }
        return client
    }

    static Client getClientByCookie(String cookie) {
        if (cookie == null) return null
        for (Client client : ClientRegistry.activeClients) {
            if (client.authenticationCookies.contains(cookie)) {
                // A cookie match confirms the client, so the provisional flag is cleared and
                // lastSeen is refreshed.
                client.provisional = false
                client.touch()
                return client
            }
        }
        return null
    }

    static Client getClientByHandler(SocketHandler handler) {
        for (Client client : ClientRegistry.activeClients) {
            for (WeakReference<SocketHandler> h : client.sockets) {
                // References whose handler has been collected return null and never match a live
                // handler.
                if (h.get() == handler) return client
            }
        }
        return null
    }

    long getLastSeen() { lastSeen }

    void touch() {
        lastSeen = System.currentTimeMillis()
    }

    boolean isProvisional() { provisional }

    void markProvisional() {
        provisional = true
    }

    String getUserID() { user_id }
    Cargo getDock(Object spaceportUUID) {
        // Authenticated clients keep docks in their stored document, guests in the in-memory
        // cargo; the key is "spaceport-docks." plus the given UUID.
        if (authenticated)
            return Cargo.fromDocument(document).get("spaceport-docks.${spaceportUUID}") as Cargo
        else
            return cargo.get("spaceport-docks.${spaceportUUID}") as Cargo
    }

    boolean isAuthenticated() { authenticated }

    @Deprecated
    ClientDocument getUserDocument() {
        return getDocument()
    }

    @Deprecated
    ClientDocument getClientDocument() {
        return getDocument()
    }

    ClientDocument getDocument() {
        // Null whenever the client is not authenticated.
        if (authenticated)
            return ClientDocument.getClientDocument(user_id)
        return null
    }

    void attachCookie(String cookie) {
        Object oldDock = null
        // Any other active client holding this cookie loses it and its dock, so a cookie belongs
        // to one client; the dock moves to this client.
        for (Client client : ClientRegistry.activeClients) {
            if (client.authenticationCookies.contains(cookie)) {
                oldDock = client.getDock(cookie)
                if (oldDock != null)
                    client.cargo.'spaceport-docks'.remove(cookie)
                client.removeCookie(cookie)
            }
        }
        authenticationCookies.add(cookie)
        if (oldDock != null)
            cargo.'spaceport-docks'.set(cookie, oldDock)
    }

    void removeCookie(String cookie) {
        authenticationCookies.remove(cookie)
    }

    void authenticate(String userId) {
        this.user_id = userId
        this.authenticated = true
    }

    void deauthenticate(String cookie) {
        removeCookie(cookie)
        // Only removing the last cookie logs the client out, closes its sockets and drops it from
        // the registry.
        if (authenticationCookies.isEmpty()) {
            authenticated = false
            closeSockets()
            ClientRegistry.activeClients.remove(this)
        }
    }

    void deauthenticateAll() {
        authenticationCookies.clear()
        authenticated = false
        closeSockets()
        ClientRegistry.activeClients.remove(this)
    }

    void attachSocketHandler(SocketHandler handler) {
        // WeakReference compares by identity, so adding the same handler twice stores two entries.
        sockets.add(new WeakReference<>(handler))
    }

    boolean isActive() {
        // garbage collection of sockets is automatic, so check if any valid(ish) sockets exist
        for (WeakReference<SocketHandler> s : sockets) {
            SocketHandler handler = s.get()
            if (handler != null && handler.isConnected())
                return true
        }
        return false
    }

    void removeSocketHandler(SocketHandler handler) {
        // collect matching entries first, then remove them from the set
        List toRemove = []
        for (WeakReference<SocketHandler> s : sockets) {
            if (s.get() == handler)
                toRemove.add(s)
        }
        // Removing after the loop avoids changing the set while it is being iterated.
        for (Object r : toRemove) {
            sockets.remove(r)
        }
    }

    void closeSockets() {
        // The loop runs over a copy, so the set can change while handlers close; a failing close
        // is ignored and the rest still close.
        for (WeakReference<SocketHandler> s : new ArrayList<>(sockets)) {
            SocketHandler handler = s.get()
            try {
                if (handler != null && handler.isConnected())
                    handler.getSession()?.close()
            } catch (Exception ignored) {}
        }
        sockets.clear()
    }
}
