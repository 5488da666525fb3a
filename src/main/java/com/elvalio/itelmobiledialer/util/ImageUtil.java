package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.File;

/**
 * Loads contact and profile pictures; a contact without one gets its initial on a coloured circle.
 */
public final class ImageUtil {

    private ImageUtil() {
    }

    public enum Quality {
        LOW
    }

    /**
     * Draws a name's initial on a circle whose colour follows the name.
     */
    public static final class PlaceholderLoader {
        private static final int[] COLORS = {0xFF1E88E5, 0xFF43A047, 0xFFE53935, 0xFF8E24AA, 0xFFFB8C00, 0xFF00897B};

        public void load(String name, ImageView imageView, int size) {
            String trimmed = TextUtils.isEmpty(name) ? "" : name.replace("+", "").trim();
            String initial = trimmed.isEmpty() ? "#" : trimmed.substring(0, 1).toUpperCase();
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(COLORS[Math.abs(String.valueOf(name).hashCode()) % COLORS.length]);
            canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
            paint.setColor(Color.WHITE);
            paint.setTextSize(size / 2f);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(initial, size / 2f, size / 2f - (paint.descent() + paint.ascent()) / 2, paint);
            imageView.setImageBitmap(bitmap);
        }
    }

    public static final PlaceholderLoader placeholderLoader = new PlaceholderLoader();

    /**
     * The picture at uri (a content URI or a file path), or the name's placeholder when there is none.
     */
    public static void loadImage(Context context, String uri, ImageView imageView, String name) {
        if (TextUtils.isEmpty(uri)) {
            placeholderLoader.load(name, imageView, 256);
        } else {
            imageView.setImageURI(uri.startsWith("/") ? Uri.fromFile(new File(uri)) : Uri.parse(uri));
            if (imageView.getDrawable() == null) {
                placeholderLoader.load(name, imageView, 256);
            }
        }
    }

    /**
     * The picture for a background; LOW is the only quality asked for.
     */
    public static void loadImage(Context context, String uri, String name, ImageView imageView, Quality quality) {
        loadImage(context, uri, imageView, name);
    }
}
