package pt.aldalor.ecc2019.main_menu

import android.support.v4.app.Fragment
import android.view.View

/**
 * The fragment's view; support-fragment 28 has no requireView().
 */
fun Fragment.requireView(): View = view ?: throw IllegalStateException("Fragment $this has no view")
