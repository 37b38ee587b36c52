// Stand-in for Android-Image-Cropper's activity (com.theartofdev.edmodo.cropper.CropImageActivity): crops the
// centred largest region of the requested aspect ratio and returns it as a JPEG file, with no UI.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        try {
            Bitmap source;
            try (InputStream in = getContentResolver().openInputStream(intent.getData())) {
                source = BitmapFactory.decodeStream(in);
            }
            if (source == null) {
                throw new IOException("Cannot decode " + intent.getData());
            }
            int width = source.getWidth();
            int height = source.getHeight();
            // Without a ratio the whole image is kept.
            int ratioX = intent.getIntExtra(CropImage.EXTRA_ASPECT_RATIO_X, 0);
            int ratioY = intent.getIntExtra(CropImage.EXTRA_ASPECT_RATIO_Y, 0);
            if (ratioX <= 0 || ratioY <= 0) {
                ratioX = width;
                ratioY = height;
            }
            int cropWidth = width;
            int cropHeight = (int) ((long) width * ratioY / ratioX);
            if (cropHeight > height) {
                cropHeight = height;
                cropWidth = (int) ((long) height * ratioX / ratioY);
            }
            Bitmap cropped = Bitmap.createBitmap(source, (width - cropWidth) / 2, (height - cropHeight) / 2,
                    cropWidth, cropHeight);
            File output = File.createTempFile("cropped", ".jpg", getCacheDir());
            try (OutputStream out = new FileOutputStream(output)) {
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(output)));
        } catch (IOException | RuntimeException e) {
            // Any failure comes back as RESULT_CANCELED with no data, unlike the library, which
            // reports a failed crop with its own error result code and the exception in the
            // result.
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
