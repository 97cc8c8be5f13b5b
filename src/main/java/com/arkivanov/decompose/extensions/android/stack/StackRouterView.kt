/*
 * Saves and restores this layout's view state together with a Bundle of extra values. On save, the
 * last restored bundle is copied, and the entries of savedStates are written over it by key. Both
 * are then wrapped in a SavedState next to the FrameLayout's own state. On restore, the bundle is
 * taken back out and kept for the next save.
 */
package com.arkivanov.decompose.extensions.android.stack

import android.content.Context
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * A [FrameLayout] that keeps a state [Bundle] and carries it through instance state saving and restoring.
 */
class StackRouterView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs, 0){

    private var stateBundle: Bundle? = null
    private val savedStates = HashMap<String, Parcelable?>()

    override fun onRestoreInstanceState(state: Parcelable?) {
        val savedState = state as SavedState? ?: return
        super.onRestoreInstanceState(savedState.superState)
        stateBundle = savedState.bundle
    }

    override fun onSaveInstanceState(): Parcelable {
        val bundle = stateBundle?.let(::Bundle) ?: Bundle()

        savedStates.forEach { (key, value) ->
            bundle.putParcelable(key, value)
        }

        return SavedState(
            superState = super.onSaveInstanceState(),
            bundle = bundle,
        )
    }

    class SavedState(
        val superState: Parcelable?,
        val bundle: Bundle?,
    ) : Parcelable {

        override fun describeContents(): Int = 0

        /**
         * Writes the parent state first and the bundle second; any reader of this parcel must take
         * them back in that order.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeParcelable(superState, 0)
            parcel.writeBundle(bundle)
        }

        companion object {
            @JvmField
            val CREATOR = SavedStateCreator()
        }
    }
}
