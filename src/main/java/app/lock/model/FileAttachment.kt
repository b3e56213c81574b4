/*
 * Describes an attached file by title, name, path and Uri, and keeps it Java-serializable by
 * writing the Uri as a string after the default fields and parsing it back on read.
 */
package app.lock.model

import android.net.Uri
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable

class FileAttachment : Serializable {
    var title: String? = null
    var name: String? = null
    var path: String? = null
    // Uri is not Serializable, so it travels as its string.
    @Transient var uri: Uri? = null

    /**
     * readObject must read in the same order this writes: default fields first, then the Uri
     * string. A null Uri is written as null and restored as null.
     */
    private fun writeObject(out: ObjectOutputStream) {
        out.defaultWriteObject()
        out.writeObject(uri?.toString())
    }

    private fun readObject(input: ObjectInputStream) {
        input.defaultReadObject()
        uri = (input.readObject() as String?)?.let { Uri.parse(it) }
    }
}
