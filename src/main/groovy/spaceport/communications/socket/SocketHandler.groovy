/*
 * A websocket connection: on connect it attaches to the client of its spaceport-uuid cookie, and
 * on close it detaches from it.
 */
package spaceport.communications.socket

import org.eclipse.jetty.websocket.api.Session
import org.eclipse.jetty.websocket.api.WebSocketAdapter
import spaceport.personnel.Client

class SocketHandler extends WebSocketAdapter {

	@Override
	void onWebSocketConnect(Session session) {
		super.onWebSocketConnect(session)
		def cookie = session.upgradeRequest.cookies?.find { it.name == 'spaceport-uuid' }?.value
		Client.getClientByCookie(cookie)?.attachSocketHandler(this)
	}

	@Override
	void onWebSocketClose(int statusCode, String reason) {
		Client.getClientByHandler(this)?.removeSocketHandler(this)
		super.onWebSocketClose(statusCode, reason)
	}
}
