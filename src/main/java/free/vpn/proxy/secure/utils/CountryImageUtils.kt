/*
 * Maps a country name to its flag drawable by resource-name lookup, and returns null when no
 * matching drawable exists.
 */
package free.vpn.proxy.secure.utils

import android.content.Context
import android.graphics.drawable.Drawable

object CountryImageUtils {
    fun findDrawableByCountry(context: Context, name: String): Drawable? {
        val resources = context.resources
        val id = resources.getIdentifier(
            "ic_country_flag_$name",
            "drawable",
            context.packageName
        )
        // getIdentifier returns 0 for an unknown name, so a missing flag gives null instead of an
        // exception.
        return if (id == 0) null else resources.getDrawable(id)
    }
}
