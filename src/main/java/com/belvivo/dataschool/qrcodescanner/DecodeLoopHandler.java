package com.belvivo.dataschool.qrcodescanner;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.qrcodescanner.camera.CameraManager;
import com.belvivo.dataschool.util.DsLog;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

/**
 * The scan loop shared by CaptureActivityHandler and CaptureFragmentHandler: preview frames are
 * decoded on a background thread; a hit is handed to the screen, a miss asks for the next frame,
 * and R.id.restart_preview resumes scanning after a hit.
 */
public abstract class DecodeLoopHandler extends Handler {

    private static final String TAG = DecodeLoopHandler.class.getSimpleName();

    private static final String BARCODE_BITMAP = "barcode_bitmap";
    private static final String BARCODE_SCALED_FACTOR = "barcode_scaled_factor";

    private enum State {
        PREVIEW,
        SUCCESS,
        DONE
    }

    private final CameraManager cameraManager;
    private final MultiFormatReader reader = new MultiFormatReader();
    private final HandlerThread decodeThread;
    private final Handler decodeHandler;
    private State state;

    DecodeLoopHandler(Collection<BarcodeFormat> decodeFormats,
                      Map<DecodeHintType, ?> baseHints,
                      String characterSet,
                      CameraManager cameraManager) {
        // Bound to the main looper, so onDecoded and onRestart run on the UI thread whichever
        // thread builds the handler.
        super(Looper.getMainLooper());
        this.cameraManager = cameraManager;

        // A fresh map, so the puts below never change the caller's baseHints. An empty format
        // collection is treated like null.
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        if (baseHints != null) {
            hints.putAll(baseHints);
        }
        // Null formats leave every format the reader knows.
        if (decodeFormats != null && !decodeFormats.isEmpty()) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        }
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        reader.setHints(hints);

        // Frames are decoded on this thread so the UI thread is never blocked by the reader.
        decodeThread = new HandlerThread("decode");
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (message.what == R.id.decode) {
                    // arg1 is the width, arg2 the height and obj the frame bytes, as
                    // CameraManager.requestPreviewFrame sends them.
                    decodeFrame((byte[]) message.obj, message.arg1, message.arg2);
                }
            }
        };

        // Starting in SUCCESS lets the first restartPreviewAndDecode from start() pass its guard
        // and ask for the first frame.
        state = State.SUCCESS;
    }

    /**
     * Starts the preview and asks for the first frame; called once the subclass is set up.
     */
    void start() {
        cameraManager.startPreview();
        restartPreviewAndDecode();
    }

    /**
     * A decoded code reached the screen.
     */
    abstract void onDecoded(Result rawResult, Bitmap barcode, float scaleFactor);

    /**
     * Scanning resumes; the screen redraws its viewfinder.
     */
    abstract void onRestart();

    @Override
    public void handleMessage(Message message) {
        // This acts only in SUCCESS: in PREVIEW a frame is already asked for, and after quit the
        // state is DONE.
        if (message.what == R.id.restart_preview) {
            restartPreviewAndDecode();
        } else if (message.what == R.id.decode_succeeded) {
            // SUCCESS halts the loop: no frame is asked for until R.id.restart_preview arrives.
            state = State.SUCCESS;
            Bundle bundle = message.getData();
            Bitmap barcode = bundle.getParcelable(BARCODE_BITMAP);
            float scaleFactor = bundle.getFloat(BARCODE_SCALED_FACTOR);
            onDecoded((Result) message.obj, barcode, scaleFactor);
        } else if (message.what == R.id.decode_failed) {
            // Try again with the next frame.
            state = State.PREVIEW;
            // After quit the preview is stopped, so this request does nothing and the loop ends.
            cameraManager.requestPreviewFrame(decodeHandler, R.id.decode);
        }
    }

    /**
     * Decodes one camera frame (NV21 or a bare luminance plane, width x height in camera
     * orientation) and reports it to this handler as R.id.decode_succeeded or R.id.decode_failed.
     * The camera's frames come here from the decode thread; a frame may also be handed in
     * directly, e.g. the grey values of a QR image.
     *
     * @return the result, or null when no code was found
     */
    public Result decodeFrame(byte[] data, int width, int height) {
        PlanarYUVLuminanceSource source = cameraManager.buildLuminanceSource(data, width, height);
        Result rawResult = null;
        // decodeFrame is public and may run on another thread while the decode thread uses the
        // same reader, so each decode holds its lock.
        synchronized (reader) {
            try {
                rawResult = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            } catch (ReaderException re) {
                // No code in this frame.
            } finally {
                // Runs whether or not a code was found, so each frame starts with a cleared
                // reader.
                reader.reset();
            }
        }

        if (rawResult != null) {
            DsLog.logDebug(TAG, "Found barcode: " + rawResult.getText());
            Message message = Message.obtain(this, R.id.decode_succeeded, rawResult);
            // The thumbnail is half the source size in each direction, so a 480-wide source gives
            // a 240-wide thumbnail and a scale factor of 0.5.
            int[] pixels = source.renderThumbnail();
            int thumbnailWidth = source.getThumbnailWidth();
            int thumbnailHeight = source.getThumbnailHeight();
            Bundle bundle = new Bundle();
            bundle.putParcelable(BARCODE_BITMAP, Bitmap.createBitmap(pixels, 0, thumbnailWidth,
                    thumbnailWidth, thumbnailHeight, Bitmap.Config.ARGB_8888));
            bundle.putFloat(BARCODE_SCALED_FACTOR, (float) thumbnailWidth / source.getWidth());
            message.setData(bundle);
            // Delivered to this handler, so onDecoded runs on the main thread, not the decode
            // thread.
            message.sendToTarget();
        } else {
            Message.obtain(this, R.id.decode_failed).sendToTarget();
        }
        // Direct callers get the result here as well as through the message.
        return rawResult;
    }

    public void quit() {
        // DONE first, so restartPreviewAndDecode no longer asks for frames.
        state = State.DONE;
        // Stopping the preview also clears the frame callback's handler, so no further frame
        // reaches the decode thread.
        cameraManager.stopPreview();
        decodeThread.quit();
        try {
            // Wait at most half a second for the frame being decoded.
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            // continue
        }

        // Be absolutely sure we don't send any queued up messages.
        removeMessages(R.id.decode_succeeded);
        // decode_failed must go too; handling it would ask the camera for another frame.
        removeMessages(R.id.decode_failed);
    }

    private void restartPreviewAndDecode() {
        if (state == State.SUCCESS) {
            state = State.PREVIEW;
            // The frame is asked for before the screen redraws, so scanning resumes even if the
            // redraw is slow.
            cameraManager.requestPreviewFrame(decodeHandler, R.id.decode);
            onRestart();
        }
    }
}
