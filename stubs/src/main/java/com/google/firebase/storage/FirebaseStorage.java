// Stand-in for com.google.firebase.storage.FirebaseStorage: no network; "gs://bucket/path" is read as
// <dir>/path, dir being "dir" in stubs/settings/firebase.properties (the replacement server's data).
package com.google.firebase.storage;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

public class FirebaseStorage {
    /**
     * url ignored here; Firebase binds the instance to this bucket.
     */
    public static FirebaseStorage getInstance(String url) {
        return new FirebaseStorage();
    }

    public StorageReference getReferenceFromUrl(String fullUrl) {
        Properties settings = new Properties();
        File file = new File(System.getProperty("stubs.settings", "stubs/settings"), "firebase.properties");
        try (Reader reader = new FileReader(file)) {
            settings.load(reader);
        } catch (IOException ignored) {
            // no settings: the folder is the working directory
        }
        String path = fullUrl.replaceFirst("^gs://[^/]*/", "");
        return new StorageReference(new File(settings.getProperty("dir", "."), path));
    }
}
