/*
 * Sizes views, dialogs and text relative to a reference screen width, and loads images from a
 * content Uri at reduced resolution, optionally as a JPEG data-URI string. scaleToScreen is the
 * common step: each layout helper passes its widths, margins, paddings or text size through it, so
 * a design made for origScreenSize pixels keeps its proportions on the current screen. loadBitmap
 * decodes twice, first for bounds only and then with a sample size from
 * computePowerOfTwoSampleSize, so the result stays near 512 by 512 pixels.
 */
package com.belvivo.dataschool.util;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ViewUtil {

    private static final String TAG = "b";

    public static int dpToPx(Resources resources, int dp) {
        // Rounds rather than truncates, e.g. 10 dp is 15 px at density 1.5 and 13 px at density
        // 1.33.
        int pxFloat = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, resources.getDisplayMetrics()));
        return pxFloat;
    }

    public static int scaleToScreen(Resources resources, int value, int origScreenSize) {
        int newValue = value;
        int screenWidth = resources.getDisplayMetrics().widthPixels;
        if (screenWidth != origScreenSize) {
            // Proportional integer scaling that truncates: with a reference of 1080 and a
            // 720-pixel screen, 300 becomes 200 and 100 becomes 66. origScreenSize must be
            // non-zero whenever it differs from the screen width.
            newValue = screenWidth * value / origScreenSize;
        }

        return newValue;
    }

    /**
     * Returns the divisor needed to fit the image, where -1 disables a limit. maxSideLength is
     * compared against the pixel count w*h, so sideRatio is the square root of how many times the
     * image exceeds it.
     */
    private static int computeSampleRatio(BitmapFactory.Options options,
                                          int minSideLength, int maxSideLength) {
        double w = options.outWidth;
        double h = options.outHeight;

        int sideRatio = (maxSideLength == -1) ? 1 :
                (int) Math.ceil(Math.sqrt(w * h / (double) maxSideLength));
        // With no minimum, minRatio is 128. The check below then returns sideRatio when it exceeds
        // 128, and the later branch returns it otherwise.
        int minRatio = (minSideLength == -1) ? 128 :
                (int) Math.min(Math.floor(w / (double) minSideLength),
                        Math.floor(h / (double) minSideLength));

        // The larger demand wins, so a pixel-count limit needing more reduction overrides the
        // side-length one.
        if (minRatio < sideRatio) {
            return sideRatio;
        }

        if ((maxSideLength == -1) && (minSideLength == -1)) {
            return 1;
        } else if (minSideLength == -1) {
            return sideRatio;
        } else {
            return minRatio;
        }
    }

    private static int computePowerOfTwoSampleSize(BitmapFactory.Options options,
                                                   int minSideLength, int maxSideLength) {
        int sampleRatio = computeSampleRatio(options, minSideLength, maxSideLength);

        int sampleSize;
        // Ratios up to 8 round up to a power of two (3 becomes 4, 5 becomes 8). Larger ratios
        // round up to a multiple of 8 (10 and 12 both become 16).
        if (sampleRatio <= 8) {
            sampleSize = 1;
            while (sampleSize < sampleRatio) {
                sampleSize <<= 1;
            }
        } else {
            sampleSize = (sampleRatio + 7) / 8 * 8;
        }

        return sampleSize;
    }

    public static Bitmap loadBitmap(Context context, Uri uri) {
        InputStream input = null;
        try {
            input = context.getContentResolver().openInputStream(uri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Bounds-only decoding fills outWidth and outHeight without allocating pixels. It
            // consumes the stream, so the stream is closed and opened again for the real decode.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(input, null, options);
            input.close();

            input = context.getContentResolver()
                    .openInputStream(uri);
            final int DEFAULT_SHORTEST_EDGE = -1;
            final int MAX_PIXEL_COUNT = 512 * 512; // ~0.25M
            int ratio = computePowerOfTwoSampleSize(options,
                    DEFAULT_SHORTEST_EDGE, MAX_PIXEL_COUNT);
            // Fresh options make the second pass decode pixels, because the earlier object still
            // has inJustDecodeBounds set.
            options = new BitmapFactory.Options();
            options.inSampleSize = ratio;
            return BitmapFactory.decodeStream(input, null, options);
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    Log.e(TAG, e.toString());
                }
            }
        }
    }

    public static String loadBitmapAsBase64(Context context, Uri uri) {
        return encodeBitmapToBase64(loadBitmap(context, uri));
    }

    public static String encodeBitmapToBase64(Bitmap bitmap) {
        String encodeFormat = "data:image/jpg;base64,";
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 100 keeps maximum JPEG quality. The result is prefixed with a data-URI header,
        // and Base64.DEFAULT inserts line breaks into long output.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        String encodeTobase64Jpg =
                encodeFormat + Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
        if (encodeTobase64Jpg != null) {
            DsLog.logVerbose(TAG, "encodeTobase64Jpg = " + encodeTobase64Jpg);
        }
        try {
            baos.close();
        } catch (Exception e) {
        }

        return encodeTobase64Jpg;
    }

    /************************************
     * 针对dialog进行重新设置
     ************************************/

    public static void setDialogLayout(int origScreenSize, Dialog dialog,
                                       int viewid,
                                       int width, int height,
                                       int l, int t, int r, int b,
                                       int pl, int pt, int pr, int pb) {
        // Zero means leave unchanged: a zero width or height keeps the current value, and margins
        // or paddings are set only if at least one of the four is non-zero, so none can be set to
        // exactly 0 here. The view's layout params must be MarginLayoutParams, or the cast throws.
        final Resources res = dialog.getContext().getResources();
        View view = dialog.findViewById(viewid);
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        if (width != 0) {
            mlp.width = ViewUtil.scaleToScreen(res, width, origScreenSize);
        }

        if (height != 0) {
            mlp.height = ViewUtil.scaleToScreen(res, height, origScreenSize);
        }

        if (l != 0 || t != 0 || r != 0 || b != 0) {
            mlp.setMargins(ViewUtil.scaleToScreen(res, l, origScreenSize),
                    ViewUtil.scaleToScreen(res, t, origScreenSize),
                    ViewUtil.scaleToScreen(res, r, origScreenSize),
                    ViewUtil.scaleToScreen(res, b, origScreenSize)
            );
        }
        // Reassigning the params makes the view request a new layout with the changed values.
        view.setLayoutParams(mlp);

        if (pl != 0 || pt != 0 || pr != 0 || pb != 0) {
            view.setPadding(ViewUtil.scaleToScreen(res, pl, origScreenSize),
                    ViewUtil.scaleToScreen(res, pt, origScreenSize),
                    ViewUtil.scaleToScreen(res, pr, origScreenSize),
                    ViewUtil.scaleToScreen(res, pb, origScreenSize)
            );
        }
    }

    /**
     * Follows the same rules as setDialogLayout, except that the view is looked up under parent
     * rather than in a dialog.
     */
    public static void setViewLayout(int origScreenSize, View parent,
                                     int viewid,
                                     int width, int height,
                                     int l, int t, int r, int b,
                                     int pl, int pt, int pr, int pb) {
        final Resources res = parent.getResources();
        View view = parent.findViewById(viewid);
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        if (width != 0) {
            mlp.width = ViewUtil.scaleToScreen(res, width, origScreenSize);
        }

        if (height != 0) {
            mlp.height = ViewUtil.scaleToScreen(res, height, origScreenSize);
        }

        if (l != 0 || t != 0 || r != 0 || b != 0) {
            mlp.setMargins(ViewUtil.scaleToScreen(res, l, origScreenSize),
                    ViewUtil.scaleToScreen(res, t, origScreenSize),
                    ViewUtil.scaleToScreen(res, r, origScreenSize),
                    ViewUtil.scaleToScreen(res, b, origScreenSize)
            );
        }
        view.setLayoutParams(mlp);

        if (pl != 0 || pt != 0 || pr != 0 || pb != 0) {
            view.setPadding(ViewUtil.scaleToScreen(res, pl, origScreenSize),
                    ViewUtil.scaleToScreen(res, pt, origScreenSize),
                    ViewUtil.scaleToScreen(res, pr, origScreenSize),
                    ViewUtil.scaleToScreen(res, pb, origScreenSize)
            );
        }
    }

    public static void setTextViewText(int origScreenSize, View parent, int viewId,
                                       int textSize, String text) {
        TextView textView = parent.findViewById(viewId);
        // The scaled size is applied in raw pixels, so the user's font scale setting has no
        // effect; a null text leaves the current text in place.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                ViewUtil.scaleToScreen(parent.getResources(), textSize, origScreenSize));
        if (text != null) {
            textView.setText(text);
        }
    }
}
