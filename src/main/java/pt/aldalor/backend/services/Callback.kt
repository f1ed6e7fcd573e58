package pt.aldalor.backend.services

import retrofit2.Call

/**
 * Retrofit callback whose failure, when a call does not handle it, is only logged.
 */
abstract class Callback<T> : retrofit2.Callback<T> {
    override fun onFailure(call: Call<T>, t: Throwable) {
        t.printStackTrace()
    }
}
