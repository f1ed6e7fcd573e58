/*
 * Sizes a view to fill the screen height left after the bottom navigation, slider, tab layout and
 * status bar are taken away. The result never falls below the parent LinearLayout's minimum
 * height. When run, it gives the view full-width layout params at that height, and any exception
 * is printed instead of rethrown.
 */
package pt.aldalor.ecc2019

import android.util.Log
import android.view.View
import android.widget.LinearLayout

class ContentHeightRunnable(private val screenHeight: Int, private val bottomNavHeight: Int, private val sliderHeight: Int, private val tabLayoutHeight: Int, private val statusHeight: Int, private val view: View) : Runnable {
    override fun run() {
        try{
            // For example, 1920 - 150 -
            // 600 - 100 - 70 = 1000 pixels.
            var heightOfView = screenHeight - bottomNavHeight - sliderHeight - tabLayoutHeight - statusHeight
            // If the parent is not a LinearLayout, this cast throws before the params change, so
            // the view keeps its old size.
            val minimumHeight = ((view.parent) as LinearLayout).minimumHeight
            Log.e("View", "minimumHeight: $minimumHeight statusHeight: ${statusHeight} bottomNav: ${bottomNavHeight} sliderHeight: $sliderHeight tabLayoutHeight: $tabLayoutHeight heightOfView: $heightOfView")
            // With the 1000 px example and a 1200 px parent minimum, the view gets 1200 px.
            if(heightOfView < minimumHeight)
                heightOfView = minimumHeight
            val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, heightOfView)
            view.layoutParams = params
        }catch (e: Exception){
            e.printStackTrace()
        }
    }
}
