// Stand-in for Firebase Storage's StorageReference (com.google.firebase:firebase-storage): the object at a
// path is the file <cache folder>/firebase-storage/<path>, and its download URL is that file's Uri.
package com.google.firebase.storage;

import android.app.ActivityThread;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class StorageReference {
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String pathString) {
        StringBuilder childPath = new StringBuilder(path);
        for (String name : pathString.split("/")) {
            if (name.isEmpty()) continue;
            if (childPath.length() > 0) childPath.append('/');
            childPath.append(name);
        }
        return new StorageReference(childPath.toString());
    }

    /** The upload as a finished Task (the real one returns its Task subclass UploadTask; callers use only Task). */
    public Task<Void> putBytes(byte[] bytes) {
        File file = file();
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
            return Tasks.forResult(null);
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Uri> getDownloadUrl() {
        File file = file();
        return file.isFile() ? Tasks.forResult(Uri.fromFile(file)) : Tasks.forException(notFound());
    }

    public Task<Void> delete() {
        return file().delete() ? Tasks.forResult(null) : Tasks.forException(notFound());
    }

    /**
     * Every failure here is a plain Exception, whereas Firebase Storage fails with a
     * StorageException that carries an error code such as object-not-found.
     */
    private Exception notFound() {
        return new Exception("Object does not exist at location: " + path);
    }

    private File file() {
        return new File(new File(ActivityThread.currentApplication().getCacheDir(), "firebase-storage"), path);
    }
}
