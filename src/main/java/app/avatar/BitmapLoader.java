package app.avatar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;

import com.wellero.contactskv.R;

import java.util.Locale;

/**
 * Letter avatars for contacts without a photo: the name's first letter in white on a colour chosen
 * by the name, so a contact keeps its colour from list to list. The lists build it with their
 * thumbnails setting (key_thumbs) and ask for avatars only when that is not 0. Safe to call off the
 * main thread.
 */
public class BitmapLoader {

    private final int[] colors;

    /**
     * thumbsMode is not read here; only the context is used, to resolve the six palette colours.
     */
    public BitmapLoader(Context context, int thumbsMode) {
        colors = new int[]{context.getColor(R.color.colorPrimary), context.getColor(R.color.colorAccent),
                context.getColor(R.color.colorBblue), context.getColor(R.color.colorGreen_900),
                context.getColor(R.color.colorTabIcons), context.getColor(R.color.colorCallScreenStaticDark)};
    }

    public Bitmap createAvatar(int width, int height, String name) {
        if (TextUtils.isEmpty(name)) name = "?";
        // offsetByCodePoints keeps a surrogate pair whole, so a name starting with an emoji or
        // other supplementary character gives its full first character, not half of it.
        String letter = name.substring(0, name.offsetByCodePoints(0, 1)).toUpperCase(Locale.getDefault());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // floorMod keeps the index in 0..5 even for a negative hashCode, where plain % could give
        // -3 and throw.
        canvas.drawColor(colors[Math.floorMod(name.hashCode(), colors.length)]);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        // The letter is half the bitmap height, for example 48 px on a 96 px avatar.
        paint.setTextSize(height * 0.5f);
        // Centred on the text's own height, not on its baseline.
        canvas.drawText(letter, width / 2f, height / 2f - (paint.descent() + paint.ascent()) / 2f, paint);
        return bitmap;
    }

    // The same avatar under the names the callers use.
    public Bitmap load(int width, int height, String name) {
        return createAvatar(width, height, name);
    }

    public Bitmap loadBitmap(int width, int height, String name) {
        return createAvatar(width, height, name);
    }
}
