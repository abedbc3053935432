package com.calvirio.blelink.gif;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Renderer stand-in for android.graphics.Movie, which Robolectric lacks (its decodeStream returns null).
 * Width, height and duration are read from the GIF's own bytes; the time set last is kept; drawing shows
 * the GIF's first frame (all BitmapFactory decodes).
 */
@Implements(Movie.class)
public class ShadowMovie {
    private byte[] gif;
    private int width;
    private int height;
    private int duration;
    private int time;

    @Implementation
    protected static Movie decodeStream(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = is.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        byte[] b = out.toByteArray();
        if (b.length < 13 || b[0] != 'G' || b[1] != 'I' || b[2] != 'F') {
            return null;
        }
        Movie movie = Shadow.newInstance(Movie.class, new Class<?>[]{long.class}, new Object[]{1L});
        ShadowMovie shadow = Shadow.extract(movie);
        shadow.gif = b;
        shadow.width = u16(b, 6);
        shadow.height = u16(b, 8);
        // Sum of the frame delays (1/100 s) of the Graphic Control Extensions: 0x21 0xF9 0x04 flags delay.
        for (int i = 13; i + 5 < b.length; i++) {
            if ((b[i] & 0xFF) == 0x21 && (b[i + 1] & 0xFF) == 0xF9 && b[i + 2] == 4) {
                shadow.duration += u16(b, i + 4) * 10;
            }
        }
        return movie;
    }

    private static int u16(byte[] b, int i) {
        return (b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8;
    }

    @Implementation
    protected int width() {
        return width;
    }

    @Implementation
    protected int height() {
        return height;
    }

    @Implementation
    protected int duration() {
        return duration;
    }

    @Implementation
    protected boolean setTime(int relativeMilliseconds) {
        time = relativeMilliseconds;
        return true;
    }

    /** The time drawn last, in ms. */
    public int getTime() {
        return time;
    }

    @Implementation
    protected void draw(Canvas canvas, float x, float y) {
        Bitmap frame = BitmapFactory.decodeByteArray(gif, 0, gif.length);
        if (frame != null) {
            canvas.drawBitmap(frame, x, y, null);
        }
    }
}
