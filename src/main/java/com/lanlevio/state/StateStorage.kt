/*
 * Builds a Preferences DataStore kept in one file, "state_storage", in the app's private files
 * directory, with a coordinator so that more than one process can share it.
 */
package com.lanlevio.state

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.core.MultiProcessDataStoreFactory
import androidx.datastore.core.createMultiProcessCoordinator
import androidx.datastore.core.okio.OkioStorage
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.PreferencesSerializer
import java.io.File
import kotlinx.coroutines.Dispatchers
import okio.FileSystem
import okio.Path.Companion.toOkioPath

internal fun getStateStorage(context: Context): DataStore<Preferences> {
    // Each call builds a new DataStore, and its coordinator does its file locking on
    // Dispatchers.IO over the same file the storage writes.
    return MultiProcessDataStoreFactory.create(
        OkioStorage(
            fileSystem = FileSystem.SYSTEM,
            serializer = PreferencesSerializer,
            coordinatorProducer = { path, _ -> createMultiProcessCoordinator(Dispatchers.IO, path.toFile()) },
            producePath = { File(context.applicationContext.filesDir, "state_storage").toOkioPath() }
        )
    )
}
