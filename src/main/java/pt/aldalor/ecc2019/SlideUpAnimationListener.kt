/*
 * Animation listener that sets its view to GONE when the animation ends, so the view stops taking
 * layout space; start and repeat do nothing.
 */
package pt.aldalor.ecc2019

import android.view.View
import android.view.animation.Animation

/**
 * Hides the view once it has slid up.
 */
class SlideUpAnimationListener(private val view: View) : Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation?) {}

    override fun onAnimationRepeat(animation: Animation?) {}

    override fun onAnimationEnd(animation: Animation?) {
        view.visibility = View.GONE
    }
}
