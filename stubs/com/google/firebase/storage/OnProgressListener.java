// Stand-in for Firebase Storage's progress listener (com.google.firebase.storage.OnProgressListener).
package com.google.firebase.storage;

import androidx.annotation.NonNull;

public interface OnProgressListener<T> {

    void onProgress(@NonNull T snapshot);
}
