package pt.aldalor.backend.services

/**
 * Answer of a BackOffice call: null on success, a String with the error otherwise, or the
 * call's result (token, priority, list, JSON).
 */
interface Listener<in T> {
    fun onResponse(result: T?)
}
