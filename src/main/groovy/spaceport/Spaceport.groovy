/*
 * Starts the server: reads the YAML settings file, sets the debug flag, opens the main memory core,
 * registers the alert handlers of ClientRegistry and of every module file, fires 'on initialize',
 * then serves HTTP and websockets on host.address:host.port until stopped.
 */
package spaceport

import groovy.io.FileType
import groovy.yaml.YamlSlurper
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.websocket.server.WebSocketHandler
import spaceport.bridge.Command
import spaceport.communications.http.HttpRequestHandler
import spaceport.communications.socket.SocketHandler
import spaceport.computer.Alerts
import spaceport.computer.memory.physical.CouchHandler
import spaceport.personnel.ClientRegistry

class Spaceport {

	/** The settings; empty until a file is read. */
	static Map config = [:]
	static boolean inDebugMode = false
	static CouchHandler main_memory_core
	static Server server

	/** The first argument names the settings file; config.yml by default. */
	static void main(String[] args) {
		config = new YamlSlurper().parse(new File(args ? args[0] : 'config.yml')) as Map ?: [:]
		inDebugMode = config.debug as boolean
		main_memory_core = new CouchHandler(config.'memory cores'?.main?.address as String)

		Alerts.register(ClientRegistry)
		def loader = new GroovyClassLoader(Spaceport.classLoader)
		def folders = config.modules instanceof List ? config.modules : [config.modules ?: 'modules']
		folders.each { folder ->
			def dir = new File(folder as String)
			if (!dir.isDirectory()) return Command.error("No modules folder at ${dir.absolutePath}")
			dir.eachFileRecurse(FileType.FILES) { file ->
				if (file.name.endsWith('.groovy')) loader.parseClass(file)
			}
		}
		loader.loadedClasses.each { Alerts.register(it) }
		Alerts.invoke('on initialize', [:])

		server = new Server(new InetSocketAddress(config.host?.address as String ?: '127.0.0.1', (config.host?.port != null ? config.host.port : 8080) as int))
		def sockets = new WebSocketHandler.Simple(SocketHandler)
		sockets.handler = new HttpRequestHandler()
		server.handler = sockets
		server.start()
		Command.println "Spaceport serving on ${server.URI}"
		server.join()
	}
}
