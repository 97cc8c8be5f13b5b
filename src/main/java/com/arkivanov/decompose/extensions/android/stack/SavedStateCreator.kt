/*
 * Rebuilds a StackRouterView.SavedState from a parcel: it reads the parent view state and then a
 * bundle, both with the SavedState class loader.
 */
package com.arkivanov.decompose.extensions.android.stack

import android.os.Parcel
import android.os.Parcelable

class SavedStateCreator : Parcelable.Creator<StackRouterView.SavedState> {
    override fun createFromParcel(parcel: Parcel): StackRouterView.SavedState =
        StackRouterView.SavedState(
            superState = parcel.readParcelable(StackRouterView.SavedState::class.java.classLoader),
            bundle = parcel.readBundle(StackRouterView.SavedState::class.java.classLoader),
        )

    /**
     * Gives an array of the requested size with every slot null.
     */
    override fun newArray(size: Int): Array<StackRouterView.SavedState?> = arrayOfNulls(size)
}
