package app.fingerprint

import app.lock.model.StringBundle

class DoorComparator : Comparator<StringBundle?> {
    /**
     * Sorts by name ascending; null names come first, null elements throw.
     */
    override fun compare(o2: StringBundle?, o1: StringBundle?): Int {
        return compareValues(o2!!.name, o1!!.name)
    }
}
