/*
 * Holds a context for localization and parses locale tags written with either a dash or an
 * underscore.
 */
package locale

import android.content.Context
import java.util.Locale

class LocalizationHelper(val context: Context) {
    companion object {
        /** Takes "fr", "en-US" or "en_US". */
        fun localeFromString(tag: String): Locale = Locale.forLanguageTag(tag.replace('_', '-'))
    }
}
