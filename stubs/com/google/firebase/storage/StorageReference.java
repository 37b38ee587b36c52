// Stand-in for Firebase Storage's reference (com.google.firebase.storage.StorageReference): one object path.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.concurrent.Callable;

/**
 * Maps an object path to a file under the root, joining segments with "/"; uploads hand the target
 * file and a byte source to UploadTask, and getDownloadUrl returns an already-completed Task.
 */
public class StorageReference {

    private final File rootDir;
    private final String path;

    StorageReference(File rootDir, String path) {
        this.rootDir = rootDir;
        this.path = path;
    }

    public StorageReference child(String childPath) {
        return new StorageReference(rootDir, path.isEmpty() ? childPath : path + "/" + childPath);
    }

    /** Uploads the bytes of a file:// Uri. */
    public UploadTask putFile(final Uri uri) {
        return new UploadTask(file(), new Callable<byte[]>() {
            @Override
            public byte[] call() throws Exception {
                try (InputStream in = new FileInputStream(uri.getPath())) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                    return out.toByteArray();
                }
            }
        });
    }

    public UploadTask putBytes(final byte[] bytes) {
        return new UploadTask(file(), new Callable<byte[]>() {
            @Override
            public byte[] call() {
                return bytes;
            }
        });
    }

    /** A file:// Uri of the stored object; fails when nothing is stored here. */
    public Task<Uri> getDownloadUrl() {
        File file = file();
        if (!file.exists()) {
            return Tasks.forException(new Exception("Object does not exist at location."));
        }
        return Tasks.forResult(Uri.fromFile(file));
    }

    private File file() {
        return new File(rootDir, path);
    }
}
