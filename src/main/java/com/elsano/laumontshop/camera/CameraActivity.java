/*
 * Opens the system camera and decodes a barcode from the returned thumbnail with ZXing. It echoes
 * the caller's content and type extras back as origin and type, so the caller can tell which scan
 * link asked. The activity finishes after its single result.
 */
package com.elsano.laumontshop.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

// hace una foto y lee el código que contiene; devuelve siempre content ("-1" si no hay código), origin y type
public class CameraActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation: after a recreation the capture request is already pending, and
        // starting it again would open a second camera.
        if (savedInstanceState == null)
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String code = "-1";
        // ACTION_IMAGE_CAPTURE without EXTRA_OUTPUT returns a small Bitmap under "data". A cancel,
        // missing extras or any other type leave "-1".
        if (resultCode == RESULT_OK && data != null && data.getExtras() != null && data.getExtras().get("data") instanceof Bitmap)
            code = decode((Bitmap) data.getExtras().get("data"));
        Intent result = new Intent();
        result.putExtra("content", code);
        result.putExtra("origin", getIntent().getStringExtra("content"));
        result.putExtra("type", getIntent().getStringExtra("type"));
        // RESULT_OK is set even when nothing was read, so the caller always receives all three
        // extras and must check content for "-1".
        setResult(RESULT_OK, result);
        finish();
    }

    private static String decode(Bitmap photo) {
        int width = photo.getWidth();
        int height = photo.getHeight();
        // One ARGB int per pixel, e.g. 200×200 gives 40000. The stride equals the width, so the
        // rows are packed with no gaps.
        int[] pixels = new int[width * height];
        photo.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            // MultiFormatReader.decode declares only NotFoundException, so any photo without a
            // readable code yields "-1".
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)))).getText();
        } catch (NotFoundException e) {
            return "-1";
        }
    }
}
