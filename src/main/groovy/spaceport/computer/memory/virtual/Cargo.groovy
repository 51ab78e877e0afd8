/*
 * A map of values reached by dotted paths: get('a.b') walks nested maps and hands back a nested
 * Cargo, made on demand, for a nested or missing map; an empty one is false. A missing property reads and writes as get
 * and set. A Cargo made from a Document is backed by the document's stored cargo and saves the
 * document whenever it changes.
 */
package spaceport.computer.memory.virtual

import spaceport.computer.memory.physical.Document

class Cargo {

	private final Map values
	private final Closure onChange

	Cargo(Map values = [:], Closure onChange = null) {
		this.values = values
		this.onChange = onChange
	}

	static Cargo fromDocument(Document document) {
		return new Cargo(document.cargo, { document.save() })
	}

	def get(def path) {
		List keys = path.toString().tokenize('.')
		def value = values
		for (int i = 0; i < keys.size(); i++) {
			Map map = value as Map
			value = map.get(keys[i])
			if (value == null) map.put(keys[i], value = [:])
			else if (!(value instanceof Map)) return i == keys.size() - 1 ? value : null
		}
		return new Cargo(value as Map, onChange)
	}

	Cargo set(def path, def value) {
		List keys = path.toString().tokenize('.')
		Cargo parent = keys.size() > 1 ? get(keys.init().join('.')) as Cargo : this
		parent.values.put(keys.last(), value instanceof Cargo ? value.values : value)
		onChange?.call()
		return this
	}

	def remove(def path) {
		List keys = path.toString().tokenize('.')
		Cargo parent = keys.size() > 1 ? get(keys.init().join('.')) as Cargo : this
		def removed = parent.values.remove(keys.last())
		onChange?.call()
		return removed
	}

	boolean asBoolean() { !values.isEmpty() }

	def propertyMissing(String name) { get(name) }

	def propertyMissing(String name, def value) { set(name, value) }
}
