/*
 * Groovy additions that the server's code calls, installed as an extension module:
 * Integer.randomID(), String.clean() with a per-string cleanType, and Map.clean().
 */
package spaceport

import java.lang.ref.WeakReference
import java.security.SecureRandom
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.safety.Safelist

class Extensions {

	private static final String ID_CHARACTERS = 'abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789'
	private static final SecureRandom random = new SecureRandom()

	// Clean types by identity hash; each entry holds the string weakly, so equal strings don't share.
	private static final Map<Integer, List<List>> cleanTypes = [:]

	/** Random letters and digits, as many as the number. */
	static String randomID(Integer self) {
		def id = new StringBuilder()
		self.times { id.append(ID_CHARACTERS.charAt(random.nextInt(ID_CHARACTERS.length()))) }
		return id.toString()
	}

	static void setCleanType(String self, String type) {
		synchronized (cleanTypes) {
			def entries = cleanTypes.computeIfAbsent(System.identityHashCode(self)) { [] }
			entries.removeIf { it[0].get() == null || it[0].get().is(self) }
			entries.add([new WeakReference<String>(self), type])
		}
	}

	static String getCleanType(String self) {
		synchronized (cleanTypes) {
			return cleanTypes.get(System.identityHashCode(self))?.find { it[0].get().is(self) }?.get(1)
		}
	}

	/** Strips all HTML, or keeps basic formatting when the cleanType is 'basic'. */
	static String clean(String self) {
		return cleanAs(self, getCleanType(self))
	}

	private static String cleanAs(String text, def type) {
		def safelist = type == 'basic' ? Safelist.basic() : Safelist.none()
		return Jsoup.clean(text, '', safelist, new Document.OutputSettings().prettyPrint(false))
	}

	/** A copy with the strings cleaned by the map's cleanType entry, which is left out. */
	static Map clean(Map self) {
		def type = self.cleanType
		return self.findAll { key, value -> key != 'cleanType' }.collectEntries { key, value ->
			[key, value instanceof CharSequence ? cleanAs(value.toString(), type) : value]
		}
	}
}
