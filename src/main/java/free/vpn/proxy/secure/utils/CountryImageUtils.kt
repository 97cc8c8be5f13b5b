package free.vpn.proxy.secure.utils

import android.content.Context
import android.graphics.drawable.Drawable

object CountryImageUtils {
    fun findDrawableByCountry(context: Context, name: String): Drawable? {
        val resources = context.resources
        return resources.getDrawable(
            resources.getIdentifier(
                "ic_country_flag_$name",
                "drawable",
                context.packageName
            )
        )
    }
}
