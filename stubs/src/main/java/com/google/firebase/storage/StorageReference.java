// Stand-in for com.google.firebase.storage.StorageReference: getBytes reads the local file that
// FirebaseStorage (stand-in) maps the gs:// address to; a missing or too large file fails the task.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class StorageReference {
    private final File file;

    StorageReference(File file) {
        this.file = file;
    }

    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        try {
            if (file.length() > maxDownloadSizeBytes) throw new IOException("larger than " + maxDownloadSizeBytes);
            // Missing file: IOException here, StorageException in Firebase.
            return new Task<>(Files.readAllBytes(file.toPath()), null);
        } catch (IOException e) {
            return new Task<>(null, e);
        }
    }
}
