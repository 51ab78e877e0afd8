/*
 * ClientDocument keeps a user account as a document in the users database named by config, with
 * identity fields, timestamp-keyed notes, a permission list and a password key-code. The static
 * lookups resolve that database name on each call, and the mutators change one value and then call
 * save(). New accounts are created through createNewClientDocument, which sets the type and then
 * stores the first password via changePassword, whose save persists the new record.
 */
package spaceport.personnel

import org.mindrot.jbcrypt.BCrypt

import spaceport.Spaceport
import spaceport.computer.memory.physical.Document
import spaceport.computer.memory.physical.Operation

class ClientDocument extends Document {

	/** Fallback name for the users database when none is configured. **/
	static final String DEFAULT_USERS_DATABASE = 'users'

	def customProperties = [
			'notes',
			'permissions'
	]

	def notes = [: ]

	/**
	 * Returns null when the id already exists, so an existing account is never overwritten here.
	 */
	public static ClientDocument createNewClientDocument(String user_id, String password) {
		if (!ClientDocument.exists(user_id, usersDatabase())) {
			ClientDocument base = ClientDocument.getAs(ClientDocument, user_id, usersDatabase())
			base.type = "user"
			base.changePassword(password, true)
			return base
		}
		return null
	}

	public static ClientDocument getClientDocument(String user_id) {
		return Spaceport.main_memory_core.getDoc(user_id, usersDatabase(), ClientDocument)
	}

	/**
	 * Resolves the users database name from a configured value,
	 * defaulting to 'users' if it is not a non-blank string.
	 **/
	public static String resolveUsersDatabase(def configured) {
		// For example, ' accounts ' becomes 'accounts', a blank string trims to empty and yields
		// 'users', and a non-string such as 5 also yields 'users'.
		if (configured instanceof CharSequence) {
			String name = (configured as String).trim()
			return (name) ? name : DEFAULT_USERS_DATABASE
		}
		return DEFAULT_USERS_DATABASE
	}

	/** The configured users database name for this Spaceport instance. **/
	public static String usersDatabase() {
		// Safe navigation turns a missing config or missing section into null, which resolves to
		// the default.
		return resolveUsersDatabase(Spaceport.config?.'memory cores'?.main?.'users database')
	}

	public String getStatus() {
		return this.fields.'status'
	}

	public Operation updateStatus(String status) {
		this.fields.'status' = status.clean()
		return save()
	}

	public String getName() {
		return this.fields.'name'
	}

	public Operation setName(String name) {
		this.fields.'name' = name.clean()
		return save()
	}

	public String getEmail() {
		return this.fields.'e-mail'
	}

	public Operation setEmail(String email) {
		this.fields.'e-mail' = email.clean()
		return save()
	}

	public String getPhone() {
		return this.fields.'phone'
	}

	public Operation setPhone(String phone) {
		this.fields.'phone' = phone.clean()
		return save()
	}

	public Operation addNote(String note) {
		// The millisecond timestamp is both the note's key and its first updated value, so a
		// second note added in the same millisecond replaces the first.
		def key = System.currentTimeMillis().toString()
		note.cleanType = 'basic'
		this.notes.put(key, [
			key: key,
			body: note.clean(),
			updated: key
		])
		return save()
	}

	/**
	 * Yields null when no note has this key.
	 */
	public Map fetchNote(def key) {
		return this.notes?.get(key) as Map
	}

	/**
	 * The note must carry its key; the whole entry under that key is replaced, or added if the key
	 * is new.
	 */
	public Operation updateNote(def note) {
		note.updated = System.currentTimeMillis().toString()
		note.cleanType = 'basic'
		this.notes.put(note.key, note.clean())
		return save()
	}

	/** Default bcrypt cost factor used when none is configured. **/
	static final int DEFAULT_BCRYPT_COST = 10

	/** Minimum bcrypt cost factor accepted. **/
	static final int MIN_BCRYPT_COST = 4

	/** Maximum bcrypt cost factor accepted. **/
	static final int MAX_BCRYPT_COST = 31

	/**
	 * Resolves the bcrypt cost factor from a configured value.
	 * Values that are missing, not convertible to an int, or outside
	 * the range 4 through 31 fall back to the default.
	 **/
	public static int resolveBcryptCost(def configured) {
		if (configured == null) {
			return DEFAULT_BCRYPT_COST
		}
		// For example, 12 is kept, while 3 or 40 fall outside 4 through 31 and give 10; a value
		// that cannot convert throws and also gives 10.
		int cost = 0
		try {
			cost = (configured as int)
		} catch (ignored) {
			return DEFAULT_BCRYPT_COST
		}
		return (cost >= MIN_BCRYPT_COST && cost <= MAX_BCRYPT_COST) ? cost : DEFAULT_BCRYPT_COST
	}

	/** The configured bcrypt cost factor for this Spaceport instance. **/
	public static int bcryptCost() {
		// A missing auth section or entry reads as null and gives the default cost.
		return resolveBcryptCost(Spaceport.config.auth?.'bcrypt cost')
	}

	/**
	 * Updates the client's password, hashed with bcrypt by default.
	 * Pass hash = false to store the value as given.
	 **/
	public void changePassword(def newPassword, boolean hash = true) {
		// bcrypt stores the cost inside each hash, so checkPassword can verify old hashes after
		// the configured cost changes.
		if (hash) {
			this.fields.'key-code' = BCrypt.hashpw((newPassword as String), BCrypt.gensalt(bcryptCost()))
			this.fields.'key-code-is-hashed' = true
		} else {
			this.fields.'key-code' = newPassword
			this.fields.'key-code-is-hashed' = false
		}
		save()
	}

	/**
	 * Checks the given password against the stored key-code. Hashed
	 * key-codes are checked with bcrypt; plaintext key-codes (set with
	 * hash = false) fall back to a direct comparison.
	 **/
	public boolean checkPassword(def password) {
		// The flag written by changePassword picks bcrypt or a plain equality check.
		if (this.fields.'key-code-is-hashed') {
			return BCrypt.checkpw(password, (this.fields.'key-code' as String))
		}
		return this.fields.'key-code' == password
	}

	List<String> permissions = []

	/**
	 * A null list yields false.
	 */
	public boolean hasPermission(String permission) {
		return (this.permissions?.contains(permission))
	}

	public void addPermission(String permission) {
		if (this.permissions == null) {
			this.permissions = []
		}
		// An already present permission returns without saving.
		if (this.permissions.contains(permission)) {
			return
		} else {
			this.permissions.add(permission)
		}
		this.save()
	}

	public void removePermission(String permission) {
		if (this.permissions == null) {
			this.permissions = []
		}
		// Saves even when the permission was not present.
		this.permissions.remove(permission)
		this.save()
	}

}
