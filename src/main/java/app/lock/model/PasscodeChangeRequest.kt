/*
 * Describes one passcode operation on a lock: the operation type, lock name, new and old password,
 * key id, validity window, lock MAC and an int value. The Factory's createRequest fills in only
 * the operation and the lock name, so callers set the rest afterwards. Unlike the other models
 * here, it is not Serializable.
 */
package app.lock.model

import app.model.operation.Operation as OperationType

class PasscodeChangeRequest {
    /**
     * operation, password and oldPassword are private and have hand-written accessors; the
     * remaining fields are plain properties.
     */
    private var operation: OperationType? = null
    var lockName: String? = null
    private var password: String? = null
    private var oldPassword: String? = null
    var keyId: Int? = null
    var startDate: Long? = null
    var endDate: Long? = null
    var lockMac: String? = null
    var intValue: Int? = null

    fun getOperation(): OperationType? {
        return operation
    }

    /**
     * The setters accept only non-null values, yet the getters return nullable types because each
     * field stays null until it is set.
     */
    fun setOperation(operation: OperationType) {
        this.operation = operation
    }

    fun getPassword(): String? {
        return password
    }

    fun setPassword(password: String) {
        this.password = password
    }

    fun getOldPassword(): String? {
        return oldPassword
    }

    fun setOldPassword(oldPassword: String) {
        this.oldPassword = oldPassword
    }

    companion object Factory {
        fun createRequest(operation: OperationType, lockName: String?): PasscodeChangeRequest {
            val request = PasscodeChangeRequest()
            request.setOperation(operation)
            request.lockName = lockName
            return request
        }
    }
}
