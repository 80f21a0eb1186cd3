/*
 * Builds intents for picking gallery images and for taking a camera photo, and turns the chosen
 * images into base64 JPEG text. getImageCapture creates a file in the app's external pictures
 * folder, shares it through a FileProvider URI and keeps both the URI and the file path in static
 * fields. getPhotoBs64 later decodes that photo, rotates it by the EXIF orientation read from the
 * stored path, encodes it and clears the URI. getImgUris collects URIs from a picker result, and
 * getImgBs64 encodes one of them without rotation; onActivityResult also hands SmartSkyPos results
 * to that class.
 */
package ru.cynelin.shawarma.galleryActivity;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.cynelin.shawarma.bindings.QtActivity;
import ru.cynelin.shawarma.smartSkyPos.SmartSkyPos;

public class GalleryActivity extends QtActivity {

    private static final String TAG = GalleryActivity.class.getName();
    private static Uri capturedImageUri;
    private static String currentPhotoPath;

    /**
     * With multiSelect, several picks come back as ClipData, which getImgUris reads before the
     * single data URI.
     */
    public static Intent getImagePicker(boolean multiSelect) {
        Log.d(TAG, "getImagePicker");
        Intent galleryIntent = new Intent(Intent.ACTION_PICK);
        galleryIntent.setType("image/*");
        galleryIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiSelect);
        return Intent.createChooser(galleryIntent, "Select Image");
    }

    private static File createImageFile(Context context) {
        // createTempFile adds a unique part after this time-stamped prefix, so two photos taken in
        // the same second still get separate files.
        String imageFileName = "JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_";
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = null;
        try {
            image = File.createTempFile(imageFileName, ".jpg", storageDir);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Overwritten on every call and read later by getValidRotatedImg for EXIF; null when the
        // file could not be made.
        currentPhotoPath = image != null ? image.getAbsolutePath() : null;
        return image;
    }

    public static Intent getImageCapture(Context context) {
        Log.d(TAG, "getImageCapture");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // When no camera app handles the intent, it is returned without an output file, and
        // capturedImageUri keeps its previous value.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            File photoFile = createImageFile(context);
            if (photoFile != null) {
                // The authority is the package name plus ".provider" and must match a FileProvider
                // declared with that authority, or getUriForFile rejects it.
                capturedImageUri = FileProvider.getUriForFile(context,
                        context.getApplicationContext().getPackageName() + ".provider", photoFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, capturedImageUri);
                // Lets the camera app open the shared URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }
        return intent;
    }

    /**
     * Returns a new bitmap rotated clockwise by angle degrees; for 90 and 270 the sides swap, so
     * 4000x3000 becomes 3000x4000.
     */
    public static Bitmap rotateImage(Bitmap img, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        img = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
        return img;
    }

    /**
     * Orientation comes from currentPhotoPath, not from the bitmap, so it matches only the photo
     * from the latest getImageCapture. Flips, undefined and other values leave the bitmap as it
     * is, and a file that cannot be read gives null.
     */
    public static Bitmap getValidRotatedImg(Bitmap bitmap) {
        try {
            ExifInterface ei = new ExifInterface(currentPhotoPath);
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    bitmap = rotateImage(bitmap, 90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    bitmap = rotateImage(bitmap, 180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    bitmap = rotateImage(bitmap, 270);

            }
        } catch (IOException e) {
            e.printStackTrace();
            bitmap = null;
        }
        return bitmap;
    }


    public Uri[] getImgUris(Intent data) {
        Log.d(TAG, "getImgUri");
        List<Uri> uriList = new ArrayList<>();
        // ClipData is checked first because multi-select results carry it; with neither ClipData
        // nor data, the array is empty.
        if (data.getClipData() != null) {
            ClipData mClipData = data.getClipData();
            for (int i = 0; i < mClipData.getItemCount(); i++) {
                ClipData.Item item = mClipData.getItemAt(i);
                Uri uri = item.getUri();
                Log.d(TAG, "getImgUri uri: " + uri.toString());
                uriList.add(uri);
            }
            Log.v(TAG, "getImgUri selected " + uriList.size() + " images");
        } else if (data.getData() != null) {
            Uri uri =  data.getData();
            Log.d(TAG, "getImgUri uri: " + uri.toString());
            uriList.add(uri);
        }
        return uriList.toArray(new Uri[uriList.size()]);
    }

    private String encodeImage(Bitmap bitmap) {
        // An image that could not be read or decoded gives an empty result.
        if (bitmap == null) return "";
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 100 gives the largest JPEG output.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        // Base64.DEFAULT breaks the text into lines, so the result contains newlines.
        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
    }

    /**
     * A failed open or decode leaves null, which encodeImage turns into empty text.
     */
    Bitmap imgUri2Bitmap(Context context, Uri uri, boolean isCamera) {
        Bitmap bitmap = null;
        try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(stream);
            if (isCamera) {
                bitmap = getValidRotatedImg(bitmap);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    public String getImgBs64(Context context, Uri uri) {
        Log.d(TAG, "getImgBs64 uri: " + uri);
        String encodedImg = "";
        if (uri != null) {
            encodedImg = encodeImage(imgUri2Bitmap(context, uri, false));
        }
        return encodedImg;
    }

    public String getPhotoBs64(Context context) {
        Log.d(TAG, "getPhotoBs64");
        String encodedImg = "";
        if ( capturedImageUri != null) {
            encodedImg = encodeImage(imgUri2Bitmap(context, capturedImageUri, true));
            // The URI is cleared after one use, so a second call without a new capture returns
            // empty text.
            capturedImageUri = null;
        }
        Log.d(TAG, "getPhotoBs64 encodedImg: " + encodedImg);
        return encodedImg;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Base handling runs first, and every result passes through it, not only payment results.
        super.onActivityResult(requestCode, resultCode, data);
        // The SmartSkyPos payment screen's result reaches the model only through here.
        if (requestCode == SmartSkyPos.REQUEST_SMART_SKY_POS) {
            SmartSkyPos.onTransactionResult(resultCode, data);
        }
    }
}
