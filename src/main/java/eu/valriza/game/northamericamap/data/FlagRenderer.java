/*
 * Turns a short text spec of the form kind;design;data into a flag bitmap, either drawn from a
 * list of colors or loaded from an image file or content Uri. render, setSpec and setColor pass
 * the spec to applySpec, which fills the shared fields kind, design, path and colors. render then
 * switches on design to one of the drawing methods, which paint into a canvas sized by the width
 * and height fields, or for design 8 it loads an image instead. render and checkImageSize set
 * width and height themselves before drawing or loading. buildSpec, buildSpecFromArray and toSpec
 * write specs back out, with a comma after the data.
 */
package eu.valriza.game.northamericamap.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.os.Build;

import eu.valriza.game.northamericamap.tools.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FlagRenderer {
    /**
     * Spec fields set by applySpec: kind tells how the third spec part is read (1 as a color list,
     * 2 as a file path with commas removed), and design selects the drawing method in render.
     */
    private int kind;
    private int design;
    /**
     * Raw third spec part; render loads it as an image file for design 8 when neither a Uri nor a
     * ready bitmap is given.
     */
    private String path;
    /**
     * Target size in pixels, read by every drawing method and by loadUriBitmap and
     * loadFileWithRetry; render and checkImageSize overwrite it on each call.
     */
    private int width;
    private int height;
    /**
     * Parsed colors, replaced only when a spec of kind 1 is applied, so other kinds keep the
     * previous list; each drawing method except drawFixedFlag checks its length first.
     */
    private int[] colors;

    /**
     * Used only to open content Uris through its ContentResolver.
     */
    private Context context;

    //
    // --- INTERN methods ---------------------------------------
    //
    private void drawTriColorCross(Canvas canvas)
    {
        // Paints a background in the first color and an offset cross on a 25 by 18 grid: a wide
        // band in the second color, then a narrower band in the third color over its middle, so
        // the order of draws matters. With width 250 and height 180 the wide bands span x 70 to
        // 110 and y 70 to 110, and the narrow ones span x 80 to 100 and y 80 to 100. Any color
        // count other than three leaves the canvas untouched.
        if (colors.length != 3) return;

        Paint p1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        p1.setColor(colors[0]);

        Paint p2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        p2.setColor(colors[1]);

        Paint p3 = new Paint(Paint.ANTI_ALIAS_FLAG);
        p3.setColor(colors[2]);

        Path plain = new Path();
        plain.moveTo(0, 0);
        plain.lineTo(width*1, 0);
        plain.lineTo(width*1, height);
        plain.lineTo(0, height);
        plain.lineTo(0, 0);
        canvas.drawPath(plain, p1);

        Path hLine1 = new Path();
        hLine1.moveTo(0, 7*height/18);
        hLine1.lineTo(25*width/25, 7*height/18);
        hLine1.lineTo(25*width/25, 11* height/18);
        hLine1.lineTo(0, 11*height/18);
        hLine1.lineTo(0, 7*height/18);
        canvas.drawPath(hLine1, p2);

        Path vLine1 = new Path();
        vLine1.moveTo(7*width/25, 0);
        vLine1.lineTo(11*width/25, 0);
        vLine1.lineTo(11*width/25, height);
        vLine1.lineTo(7*width/25, height);
        vLine1.lineTo(7*width/25, 0);
        canvas.drawPath(vLine1, p2);

        Path hLine2 = new Path();
        hLine2.moveTo(0, 8*height/18);
        hLine2.lineTo(25*width/25, 8*height/18);
        hLine2.lineTo(25*width/25, 10* height/18);
        hLine2.lineTo(0, 10*height/18);
        hLine2.lineTo(0, 8*height/18);
        canvas.drawPath(hLine2, p3);

        Path vLine2 = new Path();
        vLine2.moveTo(8*width/25, 0);
        vLine2.lineTo(10*width/25, 0);
        vLine2.lineTo(10*width/25, height);
        vLine2.lineTo(8*width/25, height);
        vLine2.lineTo(8*width/25, 0);
        canvas.drawPath(vLine2, p3);
    }
    /**
     * Same layout as the tricolor cross, but on a 37 by 28 grid with a single band in the second
     * color; with width 370 and height 280 the bands cover x 120 to 160 and y 120 to 160. Needs
     * exactly two colors.
     */
    private void drawBiColorCross(Canvas canvas)
    {
        if (colors.length != 2) return;

        Paint p1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        p1.setColor(colors[0]);

        Paint p2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        p2.setColor(colors[1]);

        Path plain = new Path();
        plain.moveTo(0, 0);
        plain.lineTo(width*1, 0);
        plain.lineTo(width*1, height);
        plain.lineTo(0, height);
        plain.lineTo(0, 0);
        canvas.drawPath(plain, p1);

        Path hLine1 = new Path();
        hLine1.moveTo(0, 12*height/28);
        hLine1.lineTo(37*width/37, 12*height/28);
        hLine1.lineTo(37*width/37, 16* height/28);
        hLine1.lineTo(0, 16*height/28);
        hLine1.lineTo(0, 12*height/28);
        canvas.drawPath(hLine1, p2);

        Path vLine1 = new Path();
        vLine1.moveTo(12*width/37, 0);
        vLine1.lineTo(16*width/37, 0);
        vLine1.lineTo(16*width/37, height);
        vLine1.lineTo(12*width/37, height);
        vLine1.lineTo(12*width/37, 0);
        canvas.drawPath(vLine1, p2);
    }
    /**
     * Paints the second color as four triangles, each with its base on one edge and its apex
     * pointing inward, so the background stays visible as a diagonal cross between them. With
     * width 530 and height 320, the left triangle runs from y 38 to y 282 along the edge to an
     * apex at x 202, and the top triangle runs from x 62 to x 468 to an apex at y 122.
     */
    private void drawTriangleX(Canvas canvas)
    {
        if (colors.length != 2) return;

        Paint p1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        p1.setColor(colors[0]);

        Paint p2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        p2.setColor(colors[1]);

        Path plain = new Path();
        plain.moveTo(0, 0);
        plain.lineTo(width*1, 0);
        plain.lineTo(width*1, height);
        plain.lineTo(0, height);
        plain.lineTo(0, 0);
        canvas.drawPath(plain, p1);

        Path t1 = new Path();
        t1.moveTo(0, height*0.11875f);
        t1.lineTo(width*0.3811321f, height/2);
        t1.lineTo(0, height - height*0.11875f);
        t1.lineTo(0, height*0.11875f);
        canvas.drawPath(t1, p2);

        Path t2 = new Path();
        t2.moveTo(width*0.11698113f, 0);
        t2.lineTo(width - width*0.11698113f, 0);
        t2.lineTo(width/2, height*0.38125f);
        t2.lineTo(width*0.11698113f, 0);
        canvas.drawPath(t2, p2);

        Path t3 = new Path();
        t3.moveTo(width, height*0.11875f);
        t3.lineTo(width - width*0.3811321f, height/2);
        t3.lineTo(width, height - height*0.11875f);
        t3.lineTo(width, height*0.11875f);
        canvas.drawPath(t3, p2);

        Path t4 = new Path();
        t4.moveTo(width*0.11698113f, height);
        t4.lineTo(width - width*0.11698113f, height);
        t4.lineTo(width/2, height - height*0.38125f);
        t4.lineTo(width*0.11698113f, height);
        canvas.drawPath(t4, p2);
    }
    /**
     * Fills the first color, then draws a centered disc in the second color with a radius of about
     * a fifth of the width, for example about 65 pixels at width 330. The height does not affect
     * the radius, so a short canvas can clip the disc.
     */
    private void drawCircleFlag(Canvas canvas)
    {
        if (colors.length != 2) return;

        Paint p1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        p1.setColor(colors[0]);

        Paint p2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        p2.setColor(colors[1]);

        Path plain = new Path();
        plain.moveTo(0, 0);
        plain.lineTo(width*1, 0);
        plain.lineTo(width*1, height);
        plain.lineTo(0, height);
        plain.lineTo(0, 0);
        canvas.drawPath(plain, p1);

        float r = width*0.19696969f;
        canvas.drawCircle(width/2, height/2, r, p2);
    }
    /**
     * Ignores the colors field and always paints black on the left half and red on the right half.
     * It then paints a yellow block from a quarter to half the width across the top half, over the
     * black. It has no color count check, so it draws whatever spec was applied.
     */
    private void drawFixedFlag(Canvas canvas)
    {
        Paint p1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        p1.setColor(Color.BLACK);

        Paint p2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        p2.setColor(Color.RED);

        Paint p3 = new Paint(Paint.ANTI_ALIAS_FLAG);
        p3.setColor(Color.YELLOW);

        Path plain1 = new Path();
        plain1.moveTo(0, 0);
        plain1.lineTo(width/2, 0);
        plain1.lineTo(width/2, height);
        plain1.lineTo(0, height);
        plain1.lineTo(0, 0);
        canvas.drawPath(plain1, p1);

        Path plain2 = new Path();
        plain2.moveTo(width/2, 0);
        plain2.lineTo(width, 0);
        plain2.lineTo(width, height);
        plain2.lineTo(width/2, height);
        plain2.lineTo(width/2, 0);
        canvas.drawPath(plain2, p2);

        Path plain3 = new Path();
        plain3.moveTo(width/4, 0);
        plain3.lineTo(width/2, 0);
        plain3.lineTo(width/2, height/2);
        plain3.lineTo(width/4, height/2);
        plain3.lineTo(width/4, 0);
        canvas.drawPath(plain3, p3);
    }
    /**
     * An empty entry becomes 0, a fully transparent color. Anything else goes to Color.parseColor,
     * which throws IllegalArgumentException for text it cannot read; render catches that, but
     * setSpec and setColor pass it to the caller.
     */
    private int parseColor(String color)
    {
        int colorValue = 0;
        if (!color.equals("")) colorValue = Color.parseColor(color);

        return colorValue;
    }
    /**
     * String.split drops trailing empty entries, so the trailing comma the build methods append
     * adds no color: "#FF0000,#FFFFFF," gives two values. An empty entry in the middle, as in
     * "#FF0000,,#FFFFFF", yields a transparent 0 in that place.
     */
    private int[] parseColors(String sColors)
    {
        String[] colors = sColors.split(",");
        int[] colorValues = new int[colors.length];
        for (int colorIdx = 0; colorIdx < colors.length; colorIdx++)
            colorValues[colorIdx] = parseColor(colors[colorIdx]);

        return colorValues;
    }
    /**
     * Splits on semicolons and only proceeds with exactly three parts; otherwise every field keeps
     * its old value. A spec with an empty third part such as "1;3;" splits into two parts and is
     * ignored. For "1;3;#FF0000,#FFFFFF,#0000FF," kind becomes 1, design 3 and colors gets three
     * values. Any kind other than 1 leaves colors from an earlier spec in place.
     */
    private void applySpec(String spec)
    {
        String[] parts = spec.split(";");
        if (parts.length != 3) return;

        kind = AppUtils.parseInt(parts[0]);
        design = AppUtils.parseInt(parts[1]);
        path = parts[2];
        if (kind == 1) colors = parseColors(path);
        if (kind == 2) path = path.replace(",", "");
    }
    /**
     * Rounds the scale down to an integer and then down to a power of two, with 1 as the floor:
     * 3.0 gives 2, 5.0 gives 4, and anything under 1 gives 1.
     */
    private static int computeSampleSize(double scale) {
        int initialSize = (int) Math.floor(scale);
        int roundedSize = Integer.highestOneBit(initialSize);
        if (roundedSize == 0) {
            roundedSize = 1;
        }
        return roundedSize;
    }
    /**
     * Decodes the image file at f near the requested size. A bounds-only pass reads its
     * dimensions. The loop then raises inSampleSize from 2 until either dimension divided by it is
     * no longer above the target, and steps back by one. For a 1000 by 600 file and a 200 by 100
     * target the loop stops at 5, so 4 is used. With purge set, the result is stretched to exactly
     * the target size without keeping its aspect ratio. Returns null when the bounds cannot be
     * read.
     */
    private static Bitmap decodeScaled(String f, int bmpWidth, int bmpHeight, boolean purge) {
        int sampleSizeStep = 2;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            options.inPurgeable = true;
        }
        // Try to decode just the size.
        BitmapFactory.decodeFile(f, options);
        if (options.outHeight > 0 && options.outWidth > 0) {
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSizeStep;
            while ((options.outWidth / options.inSampleSize) > bmpWidth
                    && (options.outHeight / options.inSampleSize) > bmpHeight) {
                options.inSampleSize++;
            }
            // Steps back to the last sample size at which both dimensions still exceeded the
            // target, or to 1 when the loop did not run, so the decode is not reduced below the
            // target in both dimensions.
            options.inSampleSize--;
            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeFile(f, options);
            if (bitmap != null && purge) {
                bitmap = Bitmap.createScaledBitmap(bitmap, bmpWidth, bmpHeight, false);
            }
            return bitmap;
        }
        return null;
    }

    // --- own draw functions
    private void fillSolid(Canvas canvas)
    {
        // Fills the whole canvas with the single color; a spec with any other count leaves the
        // bitmap transparent.
        if (colors.length != 1) return;

        Paint p1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        p1.setColor(colors[0]);

        Path plain = new Path();
        plain.moveTo(0, 0);
        plain.lineTo(width, 0);
        plain.lineTo(width, height);
        plain.lineTo(0, height);
        plain.lineTo(0, 0);
        canvas.drawPath(plain, p1);
    }
    /**
     * Splits the height at height/2 with integer division, so an odd height makes the lower band
     * one pixel taller: 101 gives 50 and 51.
     */
    private void drawTwoHorizontal(Canvas canvas)
    {
        if (colors.length != 2) return;

        Paint p1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        p1.setColor(colors[0]);

        Paint p2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        p2.setColor(colors[1]);

        Path plain1 = new Path();
        plain1.moveTo(0, 0);
        plain1.lineTo(width, 0);
        plain1.lineTo(width, height/2);
        plain1.lineTo(0, height/2);
        plain1.lineTo(0, 0);
        canvas.drawPath(plain1, p1);

        Path plain2 = new Path();
        plain2.moveTo(0, height/2);
        plain2.lineTo(width, height/2);
        plain2.lineTo(width, height);
        plain2.lineTo(0, height);
        plain2.lineTo(0, height/2);
        canvas.drawPath(plain2, p2);
    }
    /**
     * Three stripes from top to bottom; integer division puts any leftover pixels in the last one,
     * so height 100 gives bands of 33, 33 and 34.
     */
    private void drawThreeHorizontal(Canvas canvas)
    {
        if (colors.length != 3) return;

        Paint p1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        p1.setColor(colors[0]);

        Paint p2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        p2.setColor(colors[1]);

        Paint p3 = new Paint(Paint.ANTI_ALIAS_FLAG);
        p3.setColor(colors[2]);

        Path plain1 = new Path();
        plain1.moveTo(0, 0);
        plain1.lineTo(width, 0);
        plain1.lineTo(width, height/3);
        plain1.lineTo(0, height/3);
        plain1.lineTo(0, 0);
        canvas.drawPath(plain1, p1);

        Path plain2 = new Path();
        plain2.moveTo(0, height/3);
        plain2.lineTo(width, height/3);
        plain2.lineTo(width, 2*height/3);
        plain2.lineTo(0, 2*height/3);
        plain2.lineTo(0, height/3);
        canvas.drawPath(plain2, p2);

        Path plain3 = new Path();
        plain3.moveTo(0, 2*height/3);
        plain3.lineTo(width, 2*height/3);
        plain3.lineTo(width, height);
        plain3.lineTo(0, height);
        plain3.lineTo(0, 2*height/3);
        canvas.drawPath(plain3, p3);
    }
    /**
     * Four stripes at integer quarter heights, with colors in order from the top; height 102 puts
     * the edges at 25, 51 and 76.
     */
    private void drawFourHorizontal(Canvas canvas)
    {
        if (colors.length != 4) return;

        Paint p1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        p1.setColor(colors[0]);

        Paint p2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        p2.setColor(colors[1]);

        Paint p3 = new Paint(Paint.ANTI_ALIAS_FLAG);
        p3.setColor(colors[2]);

        Paint p4 = new Paint(Paint.ANTI_ALIAS_FLAG);
        p4.setColor(colors[3]);

        Path plain1 = new Path();
        plain1.moveTo(0, 0);
        plain1.lineTo(width, 0);
        plain1.lineTo(width, height*1/4);
        plain1.lineTo(0, height*1/4);
        plain1.lineTo(0, 0);
        canvas.drawPath(plain1, p1);

        Path plain2 = new Path();
        plain2.moveTo(0, height*1/4);
        plain2.lineTo(width, height*1/4);
        plain2.lineTo(width, height*2/4);
        plain2.lineTo(0, height*2/4);
        plain2.lineTo(0, height*1/4);
        canvas.drawPath(plain2, p2);

        Path plain3 = new Path();
        plain3.moveTo(0, height*2/4);
        plain3.lineTo(width, height*2/4);
        plain3.lineTo(width, height*3/4);
        plain3.lineTo(0, height*3/4);
        plain3.lineTo(0, height*2/4);
        canvas.drawPath(plain3, p3);

        Path plain4 = new Path();
        plain4.moveTo(0, height*3/4);
        plain4.lineTo(width, height*3/4);
        plain4.lineTo(width, height*4/4);
        plain4.lineTo(0, height*4/4);
        plain4.lineTo(0, height*3/4);
        canvas.drawPath(plain4, p4);
    }
    /**
     * Left half in the first color and right half in the second, split at width/2 with integer
     * division.
     */
    private void drawTwoVertical(Canvas canvas)
    {
        if (colors.length != 2) return;

        Paint p1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        p1.setColor(colors[0]);

        Paint p2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        p2.setColor(colors[1]);

        Path plain1 = new Path();
        plain1.moveTo(0, 0);
        plain1.lineTo(width*1/2, 0);
        plain1.lineTo(width*1/2, height);
        plain1.lineTo(0, height);
        plain1.lineTo(0, 0);
        canvas.drawPath(plain1, p1);

        Path plain2 = new Path();
        plain2.moveTo(width*1/2, 0);
        plain2.lineTo(width*2/2, 0);
        plain2.lineTo(width*2/2, height);
        plain2.lineTo(width*1/2, height);
        plain2.lineTo(width*1/2, 0);
        canvas.drawPath(plain2, p2);
    }
    /**
     * Three vertical bands from left to right. The middle path reaches the right edge, so the
     * third band must be drawn after it to cover x from two thirds onward; swapping the order
     * would hide the third color.
     */
    private void drawThreeVertical(Canvas canvas)
    {
        if (colors.length != 3) return;

        Paint p1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        p1.setColor(colors[0]);

        Paint p2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        p2.setColor(colors[1]);

        Paint p3 = new Paint(Paint.ANTI_ALIAS_FLAG);
        p3.setColor(colors[2]);

        Path plain1 = new Path();
        plain1.moveTo(0, 0);
        plain1.lineTo(width*1/3, 0);
        plain1.lineTo(width*1/3, height);
        plain1.lineTo(0, height);
        plain1.lineTo(0, 0);
        canvas.drawPath(plain1, p1);

        Path plain2 = new Path();
        plain2.moveTo(width*1/3, 0);
        plain2.lineTo(width*3/3, 0);
        plain2.lineTo(width*3/3, height);
        plain2.lineTo(width*1/3, height);
        plain2.lineTo(width*1/3, 0);
        canvas.drawPath(plain2, p2);

        Path plain3 = new Path();
        plain3.moveTo(width*2/3, 0);
        plain3.lineTo(width*3/3, 0);
        plain3.lineTo(width*3/3, height);
        plain3.lineTo(width*2/3, height);
        plain3.lineTo(width*2/3, 0);
        canvas.drawPath(plain3, p3);
    }
    /**
     * Four vertical bands at integer quarter widths, with colors in order from the left.
     */
    private void drawFourVertical(Canvas canvas)
    {
        if (colors.length != 4) return;

        Paint p1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        p1.setColor(colors[0]);

        Paint p2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        p2.setColor(colors[1]);

        Paint p3 = new Paint(Paint.ANTI_ALIAS_FLAG);
        p3.setColor(colors[2]);

        Paint p4 = new Paint(Paint.ANTI_ALIAS_FLAG);
        p4.setColor(colors[3]);

        Path plain1 = new Path();
        plain1.moveTo(0, 0);
        plain1.lineTo(width*1/4, 0);
        plain1.lineTo(width*1/4, height);
        plain1.lineTo(0, height);
        plain1.lineTo(0, 0);
        canvas.drawPath(plain1, p1);

        Path plain2 = new Path();
        plain2.moveTo(width*1/4, 0);
        plain2.lineTo(width*2/4, 0);
        plain2.lineTo(width*2/4, height);
        plain2.lineTo(width*1/4, height);
        plain2.lineTo(width*1/4, 0);
        canvas.drawPath(plain2, p2);

        Path plain3 = new Path();
        plain3.moveTo(width*2/4, 0);
        plain3.lineTo(width*3/4, 0);
        plain3.lineTo(width*3/4, height);
        plain3.lineTo(width*2/4, height);
        plain3.lineTo(width*2/4, 0);
        canvas.drawPath(plain3, p3);

        Path plain4 = new Path();
        plain4.moveTo(width*3/4, 0);
        plain4.lineTo(width*4/4, 0);
        plain4.lineTo(width*4/4, height);
        plain4.lineTo(width*3/4, height);
        plain4.lineTo(width*3/4, 0);
        canvas.drawPath(plain4, p4);
    }
    /**
     * Loads the flag file at the current width and height through decodeScaled. The loop runs at
     * most twice. Success, or any exception other than OutOfMemoryError, sets retry to -1 and
     * stops it. The first OutOfMemoryError halves the target, so a 400 by 240 request becomes 200
     * by 120, and a second one ends the loop and returns null.
     */
    private Bitmap loadFileWithRetry(String path) 
    {
        Bitmap bitmap = null;
        int retry = 2;
        int sampleSize = 1;
        int counter = 0;
    
        // on OutOfMemoryError try once more with a larger sample size
        while(retry > 0)
        {
            try {
                if (bitmap == null) {
                    bitmap = decodeScaled(path, width/sampleSize, height/sampleSize, true);
                }
                retry = -1;
            } catch (java.lang.OutOfMemoryError oom) {
                retry -= 1;
                counter += 1;
                sampleSize = counter * 2;
                if (bitmap != null) {
                    try {
                        bitmap.recycle();
                        bitmap = null;
                    } catch (Exception e) {
                        // ignore
                    }
                }
            } catch (Exception e) {
                retry = -1;
            }
        }
        return bitmap;
    }
    /**
     * Encodes the bitmap as PNG in memory; PNG is lossless, so the quality value of 100 has no
     * effect.
     */
    public byte[] toPngBytes(Bitmap image) 
    {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        return outputStream.toByteArray();
    }
    /**
     * Opens the content Uri twice: first to read only the bounds, then to decode with a sample
     * size taken from the longer side against the width field. The width field must already be
     * positive. Returns null when the bounds pass cannot read the image.
     */
    public Bitmap loadUriBitmap(Uri uri) throws IOException 
    {
        InputStream input = context.getContentResolver().openInputStream(uri);

        BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
        onlyBoundsOptions.inJustDecodeBounds = true;
        onlyBoundsOptions.inDither = true;
        onlyBoundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        BitmapFactory.decodeStream(input , null, onlyBoundsOptions);
        input.close();
        if ((onlyBoundsOptions.outWidth == -1) || (onlyBoundsOptions.outHeight == -1))
        {
            return null;
        }
    
        int originalSize = (onlyBoundsOptions.outHeight > onlyBoundsOptions.outWidth) ? onlyBoundsOptions.outHeight : onlyBoundsOptions.outWidth;
    
        // Integer division truncates before the sample size is computed: a longest side of 1000
        // with width 300 gives ratio 3 and sample size 2, so the image decodes at 500 pixels.
        double ratio = (originalSize > width) ? (originalSize / width) : 1.0;
    
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inSampleSize = computeSampleSize(ratio);
        bitmapOptions.inDither = true;
        bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // The bounds pass consumed the first stream, so the content is opened again for the real
        // decode, and closed even when that decode runs out of memory.
        input = context.getContentResolver().openInputStream(uri);
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
        } finally {
            input.close();
        }
        return bitmap;
    }

    //
    // --- Class PUBLIC methods ---------------------------------
    //
    public FlagRenderer(Context context) {
        // Only the context is set here. kind, design, path and colors stay at their defaults until
        // a spec is applied, so getColorCount, getColor and toSpec need a kind 1 spec first.
        this.context = context;
    }

    /**
     * Sets the width and height fields to the limits and decodes the Uri through loadUriBitmap.
     * Returns 0 when the image fits or cannot be decoded, -2 on an IOException, and -3 when the
     * decoded bitmap exceeds 800 by 500. The check applies to the subsampled result, so with
     * maxWidth 400 a 1000 by 600 image decodes at 500 by 300 and passes.
     */
    public int checkImageSize(Uri uri, int maxWidth, int maxHeight) {
        int returnValue = 0;
        width = maxWidth;
        height = maxHeight;
        Bitmap aFlag = null;

        try {
            aFlag = this.loadUriBitmap(uri);
        } catch (IOException e) {
            returnValue = -2;
        }
        if (aFlag != null) {
            if (!(aFlag.getWidth() <= 800 && aFlag.getHeight() <= 500)) {
                returnValue = -3;
            }
            aFlag.getWidth();
            aFlag.getHeight();
        }
        return returnValue;
    }
    /**
     * A malformed spec is ignored here and the previous state is kept.
     */
    public void setSpec(String spec) {
        applySpec(spec);
    }

    /**
     * Adds a comma after parts, which applySpec later discards: for a kind 1 color list, split
     * drops the empty last entry, and for kind 2 the commas are stripped from the path.
     */
    public String buildSpec(int kind, int design, String parts) {
        return "" + kind + ";" + design + ";" + parts + ",";
    }

    /**
     * Puts a comma after each entry; kind 1, design 2 and two colors give "1;2;#FF0000,#FFFFFF,".
     * An empty array gives just "1;2;", which applySpec ignores because it splits into two parts.
     */
    public String buildSpecFromArray(int kind, int design, String parts[]) {
        String colVal = kind + ";" + design + ";";
        for (String element : parts) {
            colVal += element + ",";
        }
        return colVal;
    }

    /**
     * Writes the current colors back out as six hex digits each, dropping alpha, so 0x8000FF00
     * becomes "#00FF00". The path is not included, so only kind 1 specs come back unchanged.
     */
    public String toSpec() {
        String retSpec = "" + kind + ";" + design + ";";
        for (int c : colors) {
            retSpec += String.format("#%06X", 0xFFFFFF & c) + ",";
        }
        return retSpec;
    }

    public int getKind() { return kind; }

    public int getDesign() { return design; }

    public int getColorCount() { return colors.length; }

    /**
     * Returns 0 for a place at or past the end of the list instead of throwing.
     */
    public int getColor(int place) {
        int retColor = 0;
        if (colors.length > place) {
            retColor = colors[place];
        }
        return retColor;
    }

    /**
     * Applies the spec first, so the change lands on the colors parsed from it, then overwrites
     * one place if that place exists. Call toSpec afterwards to get the updated text.
     */
    public void setColor(String spec, int place, int color) {
        applySpec(spec);
        if (colors.length > place) {
            colors[place] = color;
        }
    }

    /**
     * Stores the size before applying the spec, since every drawing method reads width and height.
     * Designs other than 8 draw on a new transparent ARGB bitmap, which comes back blank for an
     * unknown design or a color count the chosen method rejects. Design 8 takes the image from the
     * Uri if one is given, else from newFlag, else from the spec path. Exceptions and
     * OutOfMemoryError are swallowed, and whatever was assigned so far is returned, which may be
     * null.
     */
    public Bitmap render(String spec, Bitmap newFlag, Uri uri, int flagWidth, int flagHeight) {
        Bitmap returnEntry = null;

        try {
            width = flagWidth;
            height = flagHeight;
            applySpec(spec);
            if (design != 8) {
                returnEntry = Bitmap.createBitmap(flagWidth, flagHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(returnEntry);
                switch (design) {
                    case 1:
                        fillSolid(canvas);
                        break;
                    case 2:
                        drawTwoHorizontal(canvas);
                        break;
                    case 3:
                        drawThreeHorizontal(canvas);
                        break;
                    case 4:
                        drawFourHorizontal(canvas);
                        break;
                    case 5:
                        drawTwoVertical(canvas);
                        break;
                    case 6:
                        drawThreeVertical(canvas);
                        break;
                    case 7:
                        drawFourVertical(canvas);
                        break;
                    case 9:
                        drawTriColorCross(canvas);
                        break;
                    case 10:
                        drawBiColorCross(canvas);
                        break;
                    case 11:
                        drawTriangleX(canvas);
                        break;
                    case 12:
                        drawCircleFlag(canvas);
                        break;
                    case 999:
                        drawFixedFlag(canvas);
                        break;
                    default:
                        break;
                }
            } else {
                if (uri == null) {
                    if (newFlag == null) {
                        returnEntry = loadFileWithRetry(path);
                    } else {
                        returnEntry = newFlag;
                    }
                } else {
                    returnEntry = this.loadUriBitmap(uri);
                }
                // Reached when there is no ready bitmap and nothing was loaded, for example when a
                // Uri could not be decoded; it falls back to the spec path.
                if (!(newFlag != null || returnEntry != null)) {
                    // double check
                    returnEntry = loadFileWithRetry(path);
                }
            }
        } catch (OutOfMemoryError tooLarge) {
            // file is too large - ignore
        } catch (Exception tooHard) {
            // others errors
        }
        return returnEntry;
    }
}
