// Stand-in for Firebase Storage (com.google.firebase.storage): objects are files under
// <java.io.tmpdir>/firebase-storage-stand-in on this machine.
package com.google.firebase.storage;

import java.io.File;

/**
 * One lazy shared instance; references start at the local root.
 */
public class FirebaseStorage {

    private static FirebaseStorage instance;

    private final File rootDir = new File(System.getProperty("java.io.tmpdir"), "firebase-storage-stand-in");

    private FirebaseStorage() {
    }

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            instance = new FirebaseStorage();
        }
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(rootDir, "");
    }
}
