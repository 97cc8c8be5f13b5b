/*
 * Carries a value across a Parcel as a byte array only. Writing pulls the bytes from bytesProvider
 * at that moment. Reading builds a holder whose key is null and whose provider returns the bytes
 * read, failing with "Bytes are null" on first access if the parcel held a null array.
 */
package com.arkivanov.essenty.statekeeper

import android.os.Parcel
import android.os.Parcelable

private class ValueHolder<T>(
    val key: T,
    val bytesProvider: Lazy<ByteArray>,
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeByteArray(bytesProvider.value)
    }

    companion object {
        @Suppress("UNUSED")
        @JvmField
        val CREATOR: Parcelable.ClassLoaderCreator<*> = object : Parcelable.ClassLoaderCreator<ValueHolder<*>> {

            override fun createFromParcel(source: Parcel): ValueHolder<*> =
                createFromParcel(source = source, loader = null)

            override fun createFromParcel(source: Parcel, loader: ClassLoader?): ValueHolder<*> {
                val bytes = source.createByteArray()

                return ValueHolder(
                    key = null,
                    bytesProvider = lazy { requireNotNull(bytes) { "Bytes are null" } },
                )
            }

            override fun newArray(size: Int): Array<ValueHolder<*>?> =
                arrayOfNulls(size)
        }
    }
}
