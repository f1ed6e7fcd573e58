package pt.aldalor.ecc2019._libraries

import android.support.design.bottomnavigation.LabelVisibilityMode
import android.support.design.widget.BottomNavigationView

/** Turns off the shifting look of a BottomNavigationView: every item keeps its label and place. */
object BottomNavigationViewHelper {

    @JvmStatic
    fun disableShiftMode(view: BottomNavigationView) {
        view.labelVisibilityMode = LabelVisibilityMode.LABEL_VISIBILITY_LABELED
        view.isItemHorizontalTranslationEnabled = false
    }
}
