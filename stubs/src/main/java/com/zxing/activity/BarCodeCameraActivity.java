// Stand-in for the barcode scanner library's camera screen. There is no camera here: started for a
// result, it decodes the picture file given in the intent extra "path" or, without it,
// Environment.getExternalStorageDirectory() + "/barcode.png", with zxing core, and finishes with
// RESULT_OK and the decoded text in the extra "result"; RESULT_CANCELED when there is no such
// file or no code in it.
package com.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;

public class BarCodeCameraActivity extends Activity {

    /** Extra: the picture file to decode. */
    public static final String EXTRA_PATH = "path";
    /** Extra of the answer: the decoded text. */
    public static final String EXTRA_RESULT = "result";
    /** The picture decoded when the intent names none. */
    public static final String DEFAULT_FILE_NAME = "barcode.png";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String path = getIntent().getStringExtra(EXTRA_PATH);
        if (path == null) {
            path = new File(Environment.getExternalStorageDirectory(), DEFAULT_FILE_NAME).getPath();
        }
        String text = decode(path);
        if (text == null) {
            setResult(RESULT_CANCELED);
        } else {
            Intent data = new Intent();
            data.putExtra(EXTRA_RESULT, text);
            setResult(RESULT_OK, data);
        }
        finish();
    }

    /** The text of the code in the picture, or null when the file is missing or holds no code. */
    private static String decode(String path) {
        if (!new File(path).isFile()) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        try {
            Result result = new MultiFormatReader().decode(binary);
            return result.getText();
        } catch (ReaderException e) {
            return null;
        }
    }
}
