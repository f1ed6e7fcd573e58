/*
 * Combines the answers of several back-office requests into one callback, using a counter and a
 * success flag shared through Utils. Any non-null result marks the whole batch as failed, and the
 * wrapped listener gets null on success or "error" otherwise.
 */
package pt.aldalor.ecc2019

import java.util.concurrent.atomic.AtomicInteger

import pt.aldalor.backend.services.Listener

class BackOfficeResponseListener(private val listener: Listener<Any>) : Listener<Any>{
    override fun onResponse(result: Any?) {
        if(result != null)
            Utils.success.set(false)

        // Report once all three requests have answered, then reset the counters
        if(Utils.receivedResponses.incrementAndGet() == 3){
            if(Utils.success.get())
                listener.onResponse(null)
            else
                listener.onResponse("error")
            // Setting success back to true, along with the fresh counter, lets the next batch of
            // three start clean.
            Utils.success.set(true)
            Utils.receivedResponses = AtomicInteger(0)
        }
    }
}
