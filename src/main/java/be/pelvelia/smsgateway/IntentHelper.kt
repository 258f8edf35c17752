package be.pelvelia.smsgateway

import java.util.Hashtable

/**
 * Helper for 'passing' objects between activities or fragments.
 *
 * Objects are stored in the IntentHelper's hashtable under a key and
 * retrieved by querying that hashtable with the same key.
 * A non-sticky object is removed on its first retrieval; a sticky object
 * stays until it is removed with removeObjectForKey.
 */
class IntentHelper {
    companion object {
        private var _hash = Hashtable<String, Any?>()
        private var _sticky = Hashtable<String, Boolean?>()

        /**
         * Adding an existing key replaces both its object and its stickiness.
         */
        fun addObjectForKey(`object`: Any, key: String) {
            _hash.put(key, `object`)
            _sticky.put(key, false)
        }

        fun addStickyObjectForKey(`object`: Any, key: String) {
            _hash.put(key, `object`)
            _sticky.put(key, true)
        }

        fun removeObjectForKey(key: String) {
            _hash.remove(key)
            _sticky.remove(key)
        }

        /**
         * A key that was never added returns null. A non-sticky entry is removed on this read, so
         * a second call for it also returns null.
         */
        fun getObjectForKey(key: String): Any? {
            val ret = _hash.get(key)
            // This compares to false, so a missing key with a null flag removes nothing.
            if (_sticky.get(key) == false) {
                _hash.remove(key)
                _sticky.remove(key)
            }
            return ret
        }
    }
}
