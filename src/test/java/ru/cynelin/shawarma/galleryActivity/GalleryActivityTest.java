/*
 * Tests how the gallery screen picks and captures images, using Robolectric. Static builders
 * create the chooser intent and the camera intent. Instance methods turn a returned Intent into
 * URIs, or turn an image file into a Base64 JPEG string. The camera path needs a set order:
 * getImageCapture must run while a camera activity can be resolved, so that an output file is
 * named, and only then can getPhotoBs64 read that file.
 */
package ru.cynelin.shawarma.galleryActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {

    /**
     * Each test method gets a fresh activity, because JUnit makes a new test instance per method;
     * setup() drives the activity through create and resume before any helper uses it as a
     * context.
     */
    private final GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();

    /**
     * Writes a blank w×h ARGB bitmap as a quality-90 JPEG, so the decoded width and height can be
     * compared with w and h; try-with-resources closes the stream even if compress throws.
     */
    private static void writeJpeg(File file, int w, int h) throws Exception {
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** Makes a camera app resolve ACTION_IMAGE_CAPTURE; returns the file behind EXTRA_OUTPUT. */
    private File captureWithCamera() {
        // A component alone does not resolve the intent: it also needs a filter for
        // ACTION_IMAGE_CAPTURE with CATEGORY_DEFAULT, which implicit activity intents require,
        // before getImageCapture will attach EXTRA_OUTPUT.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(camera, filter);
        Uri out = GalleryActivity.getImageCapture(activity).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("ru.cynelin.shawarma.provider", out.getAuthority());
        // The camera is removed once the URI has been taken, so later resolution in the same test
        // sees no camera app.
        shadowOf(activity.getPackageManager()).removeActivity(camera);
        // The URI's last path segment names the file inside the external Pictures directory; the
        // test then writes the camera's photo to that file itself.
        return new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), out.getLastPathSegment());
    }

    /**
     * Reverses the DEFAULT-flag Base64 and decodes the bytes into a Bitmap; bytes that are not an
     * image make decodeByteArray return null, and the size assertions then throw.
     */
    private static Bitmap decode(String bs64) {
        byte[] b = Base64.decode(bs64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(b, 0, b.length);
    }

    @Test
    public void pickImagesGivesChooserAndPickedUris() {
        Intent chooser = GalleryActivity.getImagePicker(true);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Intent single = GalleryActivity.getImagePicker(false).getParcelableExtra(Intent.EXTRA_INTENT);
        assertFalse(single.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));

        // A ClipData holding two items gives both URIs in order, an intent holding only data gives
        // that one URI, and an intent with neither gives an empty array rather than null.
        Uri a = Uri.parse("content://media/images/1"), b = Uri.parse("content://media/images/2");
        Intent several = new Intent();
        ClipData clip = ClipData.newRawUri("", a);
        clip.addItem(new ClipData.Item(b));
        several.setClipData(clip);
        assertArrayEquals(new Uri[]{a, b}, activity.getImgUris(several));
        assertArrayEquals(new Uri[]{b}, activity.getImgUris(new Intent().setData(b)));
        assertEquals(0, activity.getImgUris(new Intent()).length);
    }

    @Test
    public void imageAsBase64Jpeg() throws Exception {
        File file = new File(activity.getCacheDir(), "img.jpg");
        writeJpeg(file, 40, 30);
        // The 40×30 JPEG carries no EXIF orientation, so it comes back as 40×30 without being
        // turned.
        Bitmap back = decode(activity.getImgBs64(activity, Uri.fromFile(file)));
        assertEquals(40, back.getWidth());
        assertEquals(30, back.getHeight());
        // A null URI and a file that does not exist both yield an empty string instead of an
        // exception.
        assertEquals("", activity.getImgBs64(activity, null));
        assertEquals("", activity.getImgBs64(activity, Uri.fromFile(new File(activity.getCacheDir(), "gone.jpg"))));
    }

    @Test
    public void photoFromCameraTurnedByExif() throws Exception {
        File photo = captureWithCamera();
        // the camera app writes its photo to the file behind EXTRA_OUTPUT
        writeJpeg(photo, 40, 30);
        // With ROTATE_90 in the EXIF data, getPhotoBs64 turns the image, so the 40×30 photo
        // decodes as 30×40.
        ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
        exif.saveAttributes();

        Bitmap turned = decode(activity.getPhotoBs64(activity));
        assertEquals(30, turned.getWidth());
        assertEquals(40, turned.getHeight());
        // A second call with no new capture gives an empty string, so the captured photo is
        // delivered only once.
        assertEquals("", activity.getPhotoBs64(activity));
    }

    @Test
    public void noCameraAppGivesNoOutputAndNoPhoto() {
        // No camera is registered here, so the capture intent keeps its action but has no output
        // URI, and getPhotoBs64 has no file to read.
        Intent capture = GalleryActivity.getImageCapture(activity);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        assertNull(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        assertEquals("", activity.getPhotoBs64(activity));
    }
}
