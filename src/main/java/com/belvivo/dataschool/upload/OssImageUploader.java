/*
 * Uploads images to an object-storage bucket through the OSS client and reports the outcome to a
 * Handler as messages. compressAndUpload downsamples a local image file, straightens it by its
 * EXIF orientation, re-encodes it as JPEG and passes the bytes to asyncPutImage. asyncPutImage can
 * also be called directly with a file path or a byte array. The upload runs asynchronously, and
 * its progress and completion callbacks post messages 90011, 90009 and 90010 to the handler. The
 * pending task is kept in uploadTask so that cancelUpload can stop the most recent upload.
 */
package com.belvivo.dataschool.upload;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.OSSRequest;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.belvivo.dataschool.util.BitmapSizing;
import com.belvivo.dataschool.util.DsLog;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class OssImageUploader {

    private static final String LOG_TAG = "a";
    public OSS oss;
    private Handler handler;
    private String bucket;
    /**
     * Task of the most recent asyncPutImage call; each new upload replaces it, so cancelUpload
     * reaches only the latest one.
     */
    private OSSAsyncTask uploadTask;

    public OssImageUploader(OSS oss, String bucket, Handler handler) {
        super();
        this.oss = oss;
        this.bucket = bucket;
        this.handler = handler;
    }

    public void cancelUpload() {
        if (uploadTask != null) {
            try {
                uploadTask.cancel();
            } catch (Exception e) {
                DsLog.logError(LOG_TAG, "cancel(), "
                        + e.toString());
            } finally {
                // Cleared whether or not cancel threw, so a second call does nothing until another
                // upload starts.
                uploadTask = null;
            }
        }
    }

    /**
     * Returns without uploading when objectKey is empty or when a non-empty localFile does not
     * exist. maxWidthOrHeight bounds the decoded size through the sample factor. Any exception
     * before the upload call is logged and no upload is started.
     */
    public void compressAndUpload(String objectKey, String localFile, int maxWidthOrHeight) {
        if (TextUtils.isEmpty(objectKey)) {
            DsLog.logTrace(LOG_TAG, "asyncPutImage, Object is Null");
        } else {
            if (!TextUtils.isEmpty(localFile)) {
                DsLog.logInfo(LOG_TAG, "asyncPutImage, localFile = " + localFile);
                File file = new File(localFile);
                boolean exist = file.exists();
                if (!exist) {
                    DsLog.logTrace(LOG_TAG, "asyncPutImage, FileNotExist, " + localFile);
                    return;
                }
            }
            Bitmap tmpBmp = null;
            Bitmap retBmp = null;
            ByteArrayOutputStream baos = null;
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // With inJustDecodeBounds set, decodeFile allocates no pixels and returns null; it
                // only fills options.outWidth and outHeight, which the sample-size calculation
                // reads.
                options.inJustDecodeBounds = true;
                tmpBmp = BitmapFactory.decodeFile(localFile, options);
                int inSampleSize = BitmapSizing.roundToPowerOfTwo(
                        options,
                        -1,
                        maxWidthOrHeight);

                BitmapFactory.Options sampledOptions = new BitmapFactory.Options();
                // BitmapFactory shrinks each side by the sample factor, so a 4000x3000 photo
                // decoded with inSampleSize 2 comes out as 2000x1500 and uses a quarter of the
                // memory.
                sampledOptions.inSampleSize = inSampleSize;
                retBmp = BitmapFactory.decodeFile(localFile, sampledOptions);
                int rotate = 0;
                // Decoded pixels ignore EXIF orientation, so the tag is read separately. Only the
                // 90, 180 and 270 degree values set a rotation; every other value, including a
                // missing tag, leaves the image as decoded.
                String result = new ExifInterface(Uri.fromFile(new File(localFile)).getPath())
                        .getAttribute(ExifInterface.TAG_ORIENTATION);
                if (String.valueOf(ExifInterface.ORIENTATION_ROTATE_90).equals(result)) {
                    rotate = 90;
                } else if (String.valueOf(ExifInterface.ORIENTATION_ROTATE_180).equals(result)) {
                    rotate = 180;
                } else if (String.valueOf(ExifInterface.ORIENTATION_ROTATE_270).equals(result)) {
                    rotate = 270;
                }

                if (rotate > 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotate);
                    // createBitmap with the rotation matrix returns a new bitmap, whose width and
                    // height are swapped for 90 and 270 degrees; retBmp now points at it.
                    retBmp = Bitmap.createBitmap(retBmp, 0, 0, retBmp.getWidth(), retBmp.getHeight(), matrix, true);
                }
                baos = new ByteArrayOutputStream();
                // Quality is 80 on a 0-100 scale. toByteArray copies the encoded bytes, so the
                // upload no longer depends on the bitmap or stream freed in the finally block. No
                // localFile is passed, so the upload callbacks find no file path to attach.
                retBmp.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                asyncPutImage(objectKey, null, baos.toByteArray());
            } catch (Exception e) {
                DsLog.logError(LOG_TAG, e.toString());
                DsLog.reset();
            } finally {
                // Each release is wrapped on its own so a failure in one still lets the others
                // run.
                if (tmpBmp != null) {
                    try {
                        tmpBmp.recycle();
                    } catch (Exception e) {
                    }
                }
                if (retBmp != null) {
                    try {
                        retBmp.recycle();
                    } catch (Exception e) {
                    }
                }
                if (baos != null) {
                    try {
                        baos.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    // 非阻塞上传
    public void asyncPutImage(String objectKey, String localFile, byte[] data) {
        // Start time captured for the upload-cost log in onSuccess.
        final long begin = System.currentTimeMillis();
        final String fileName = objectKey;
        DsLog.logInfo(LOG_TAG, "asyncPutImage, object = " + objectKey);
        if (TextUtils.isEmpty(objectKey)) {
            DsLog.logTrace(LOG_TAG, "asyncPutImage, Object is Null");
            return;
        }
        // A non-empty localFile takes precedence over data; with neither, nothing is uploaded and
        // no message is sent.
        PutObjectRequest put = null;
        if (!TextUtils.isEmpty(localFile)) {
            DsLog.logInfo(LOG_TAG, "asyncPutImage, localFile = " + localFile);
            File file = new File(localFile);
            boolean exist = file.exists();
            if (!exist) {
                DsLog.logTrace(LOG_TAG, "asyncPutImage, FileNotExist, " + localFile);
                return;
            }
            put = new PutObjectRequest(bucket, fileName, localFile);
        } else if (data != null) {
            put = new PutObjectRequest(bucket, fileName, data);
        } else {
            return;
        }
        // Asks the SDK to verify the upload with a CRC-64 checksum.
        put.setCRC64(OSSRequest.CRC64Config.YES);
        put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                DsLog.logInfo(LOG_TAG, "asyncPutImage, onProgress, currentSize: " + currentSize + " totalSize: " + totalSize);
                // Computed in long arithmetic before the int cast, so 100*currentSize does not
                // overflow for large files; for example, 512 of 2048 bytes gives 25. The clamp
                // keeps the value within 0-100.
                int progress = (int) (100 * currentSize / totalSize);
                if (progress > 100)
                    progress = 100;
                else if (progress < 0)
                    progress = 0;
                // obtainMessage puts the progress as an Integer in obj, and it is also copied to
                // arg1. For a byte-array upload obj keeps that Integer; for a file upload it is
                // replaced by the file path, so the receiver can tell which file the progress
                // belongs to.
                Message msg = handler.obtainMessage(90011, progress);
                msg.arg1 = progress;
                if (!TextUtils.isEmpty(request.getUploadFilePath()))
                    msg.obj = request.getUploadFilePath();
                msg.sendToTarget();
            }
        });

        // The completion callbacks post through the handler, so the receiver handles them on the
        // handler's thread rather than on whichever thread the SDK calls back on.
        uploadTask = oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                DsLog.logInfo(LOG_TAG, "PutObject, UploadSuccess");
                DsLog.logInfo(LOG_TAG, "ETag, " + result.getETag());
                DsLog.logInfo(LOG_TAG, "RequestId, " + result.getRequestId());
                long end = System.currentTimeMillis();
                DsLog.logInfo(LOG_TAG, "upload cost: " + ((float) (end - begin) / 1000));
                // The success message carries the file path in obj only for file uploads; the
                // elapsed seconds are only logged.
                Message msg = handler.obtainMessage(90009);
                if (!TextUtils.isEmpty(request.getUploadFilePath()))
                    msg.obj = request.getUploadFilePath();
                msg.sendToTarget();
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                // When both exceptions are present, the service exception's text is sent because
                // it is assigned last; with neither, an empty string is sent.
                String info = "";
                // 请求异常
                if (clientExcepion != null) {
                    // 本地异常如网络异常等
                    clientExcepion.printStackTrace();
                    info = clientExcepion.toString();
                }
                if (serviceException != null) {
                    // 服务异常
                    DsLog.logError(LOG_TAG, "ErrorCode, " + serviceException.getErrorCode());
                    DsLog.logError(LOG_TAG, "RequestId, " + serviceException.getRequestId());
                    DsLog.logError(LOG_TAG, "HostId, " + serviceException.getHostId());
                    DsLog.logError(LOG_TAG, "RawMessage, " + serviceException.getRawMessage());
                    info = serviceException.toString();
                }
                Message msg = handler.obtainMessage(90010);
                if (!TextUtils.isEmpty(request.getUploadFilePath()))
                    msg.obj = request.getUploadFilePath();
                // The error text goes in the Bundle under the key onFailure, leaving obj free for
                // the file path.
                Bundle data = new Bundle();
                data.putString("onFailure", info);
                msg.setData(data);
                msg.sendToTarget();
            }
        });

    }

}
