/*
 * Orders door bundles by name, throwing if either bundle is null.
 */
package app.fingerprint

import app.lock.model.StringBundle

class DoorComparator : Comparator<StringBundle?> {
    override fun compare(o1: StringBundle?, o2: StringBundle?): Int {
        return compareValues(o1!!.name, o2!!.name)
    }
}
