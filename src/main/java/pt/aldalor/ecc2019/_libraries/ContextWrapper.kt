package pt.aldalor.ecc2019._libraries

import android.content.Context
import android.content.res.Configuration
import android.os.LocaleList
import java.util.Locale

/** A context whose resources use a chosen locale; MainActivity wraps its base context with it. */
class ContextWrapper(base: Context) : android.content.ContextWrapper(base) {

    companion object {
        /** Makes [locale] the default and returns [context] with it in its configuration. */
        @JvmStatic
        fun wrap(context: Context, locale: Locale): ContextWrapper {
            Locale.setDefault(locale)
            val configuration = Configuration(context.resources.configuration)
            configuration.setLocale(locale)
            if (android.os.Build.VERSION.SDK_INT >= 24) {
                configuration.setLocales(LocaleList(locale))
            }
            return ContextWrapper(context.createConfigurationContext(configuration))
        }
    }
}
