/*
 * Shows the picture and crops at once to a centred area when the button is pressed; unlike the
 * library, the user cannot move or resize a crop window.
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the image cropper library's crop screen: shows the picture and, on "Crop", cuts
 * the largest centred area of the requested aspect ratio and writes it to the output URI (or a
 * cache file) in the requested format.
 */
public class CropImageActivity extends Activity {

    private Bitmap source;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try (InputStream in = getContentResolver().openInputStream((Uri) getIntent().getParcelableExtra(CropImage.EXTRA_SOURCE))) {
            source = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            source = null;
        }
        if (source == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        ImageView image = new ImageView(this);
        image.setImageBitmap(source);
        layout.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        Button crop = new Button(this);
        crop.setText("Crop");
        crop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                crop();
            }
        });
        layout.addView(crop);
        setContentView(layout);
    }

    void crop() {
        Intent request = getIntent();
        int width = source.getWidth(), height = source.getHeight();
        if (request.hasExtra(CropImage.EXTRA_ASPECT_X)) {
            int x = request.getIntExtra(CropImage.EXTRA_ASPECT_X, 1), y = request.getIntExtra(CropImage.EXTRA_ASPECT_Y, 1);
            if (width * y > height * x) {
                width = height * x / y;
            } else {
                height = width * y / x;
            }
        }
        Bitmap cropped = Bitmap.createBitmap(source, (source.getWidth() - width) / 2, (source.getHeight() - height) / 2, width, height);
        String format = request.getStringExtra(CropImage.EXTRA_FORMAT);
        Uri output = request.getParcelableExtra(CropImage.EXTRA_OUTPUT);
        if (output == null) {
            output = Uri.fromFile(new File(getCacheDir(), "cropped.jpg"));
        }
        try (OutputStream out = getContentResolver().openOutputStream(output)) {
            cropped.compress(format == null ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.valueOf(format), 90, out);
            setResult(RESULT_OK, new Intent().putExtra(CropImage.EXTRA_RESULT, output));
        } catch (Exception e) {
            // The library reports a failed save with its own error result code and the exception,
            // but this stub answers RESULT_CANCELED with no error.
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
