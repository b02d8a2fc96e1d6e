/*
 * Drives the CNativeFunctions extension inside a Robolectric activity and checks what each native
 * entry point does, using three sources: the Haxe calls it records, Android shadows and the
 * "trace" log. setUp builds the stub GameActivity, which hands the extension its lifecycle and the
 * back key, and then installs a recording callback. Every test compares that callback's list
 * against the exact calls it expects. The photo tests write real JPEGs with EXIF orientation codes
 * and feed them back as activity results, so resizing and rotation show in the reported sizes.
 */
package org.velritor.lime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.KeyEvent;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.velritor.extension.Extension;

/**
 * Robolectric runs each test against simulated Android services. Their shadows let a test register
 * apps, inspect started intents and deliver activity results.
 */
@RunWith(RobolectricTestRunner.class)
public class CNativeFunctionsTest {

  /** Plays Haxe's part: keeps each call it receives as "Class.function args". */
  static class CHaxeCalls extends HaxeObject {
    /**
     * Keeps calls in the order received. Tests compare the whole list, so an extra or a missing
     * call fails them.
     */
    final List<String> m_Calls = new ArrayList<>();
    @Override public void call0(String szClass, String szFunction) { m_Calls.add(szClass + "." + szFunction); }
    @Override public void call1(String szClass, String szFunction, Object arg0) { m_Calls.add(szClass + "." + szFunction + " " + arg0); }
    /**
     * Records only arg1 and arg2 joined as arg1xarg2 and drops arg0, so the picture callbacks read
     * as sizes such as 50x100.
     */
    @Override public void call3(String szClass, String szFunction, Object arg0, Object arg1, Object arg2) { m_Calls.add(szClass + "." + szFunction + " " + arg1 + "x" + arg2); }
  }

  ActivityController<GameActivity> m_Controller;
  GameActivity m_Activity;
  /**
   * JUnit makes a new test instance per test method, so each test gets a fresh recorder and never
   * sees another test's calls.
   */
  CHaxeCalls m_Haxe = new CHaxeCalls();

  @Before public void setUp() throws Exception
  {
      // FileProvider caches its roots by authority, and each test has other data folders.
      Field cache = FileProvider.class.getDeclaredField("sCache");
      // get(null) reads the static cache. It is emptied before the activity is built, so
      // FileProvider lookups in this test resolve against this test's folders.
      cache.setAccessible(true);
      ((Map<?, ?>) cache.get(null)).clear();
      // setup() takes the activity through create, start and resume, so the extension exists and
      // the Extension statics are set before any test body runs.
      m_Controller = Robolectric.buildActivity(GameActivity.class).setup();
      m_Activity = m_Controller.get();
      // Installed after setup(), so nothing the activity sent while starting is recorded, and each
      // list starts empty.
      CNativeFunctions.setHaxeCB(m_Haxe);
  }

  /**
   * Compresses a blank bitmap of the given size to JPEG at quality 90, then Base64-encodes it with
   * the DEFAULT flags (line breaks included). This is the string form the image functions take.
   */
  static String jpeg64(int nWid, int nHei)
  {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      Bitmap.createBitmap(nWid, nHei, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, baos);
      return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
  }

  @Test public void startsAndJoinsTheExtension()
  {
      // GameActivity sets all three statics before it creates the extension, so each must point at
      // this activity.
      assertSame(m_Activity, Extension.mainActivity);
      assertSame(m_Activity, Extension.mainContext);
      assertSame(m_Activity, Extension.mainView.getContext());
      // A pause reaches Haxe as two calls in this order: the pause itself, then the request to
      // drop text-field focus.
      m_Controller.pause();
      assertEquals(List.of("CNativeFunctions.onPauseActivity", "CNativeFunctions.onRemoveFocusFromTextFields"), m_Haxe.m_Calls);
  }

  @Test public void backKeyReachesHaxe()
  {
      // The key arrives as CBackButton's call, which shows the activity's back key is routed
      // through the extension to CBackButton.
      m_Activity.onBackPressed();
      assertEquals(List.of("CBackButton.onBackButton"), m_Haxe.m_Calls);
  }

  @Test public void savesImageToGallery()
  {
      // Success reaches Haxe as a single call, and the first MediaStore insert targets the
      // external images collection with the given title.
      CNativeFunctions.saveImageToGallery(jpeg64(8, 6), "Title", "Desc");
      assertEquals(List.of("CNativeFunctions.onImgSavedToGallerySuccess"), m_Haxe.m_Calls);
      List<ShadowContentResolver.InsertStatement> rows = shadowOf(m_Activity.getContentResolver()).getInsertStatements();
      assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, rows.get(0).getUri());
      assertEquals("Title", rows.get(0).getContentValues().getAsString(MediaStore.Images.Media.TITLE));
  }

  @Test public void safeAreaIsTheWholeDisplayWithoutCutout()
  {
      // With no display cutout, the safe area comes back as comma-separated left, top, right and
      // bottom covering the whole display.
      CNativeFunctions.initSafeAreaRect();
      DisplayMetrics metrics = m_Activity.getResources().getDisplayMetrics();
      assertEquals("0,0," + metrics.widthPixels + "," + metrics.heightPixels, CNativeFunctions.getSafeAreaRect());
  }

  @Test public void sharesImageToInstagram()
  {
      // The share goes out as ACTION_SEND aimed at the Instagram package. Its stream URI lies
      // inside the external images collection, so the picture is stored in MediaStore before
      // sharing.
      CNativeFunctions.shareImageToInstagram(jpeg64(8, 6));
      Intent intent = shadowOf(m_Activity).getNextStartedActivity();
      assertEquals(Intent.ACTION_SEND, intent.getAction());
      assertEquals("com.instagram.android", intent.getPackage());
      assertEquals("image/*", intent.getType());
      Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
      assertTrue(stream.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/"));
  }

  static boolean logged(String szText)
  {
      // Searches every message logged under the tag trace. Matches from earlier steps of the same
      // test count too.
      return ShadowLog.getLogsForTag("trace").stream().anyMatch(log -> log.msg.contains(szText));
  }

  /** Writes a 200x100 JPEG with the EXIF orientation code to szPath. */
  static void writePhoto(String szPath, int nOrient) throws Exception
  {
      // Writes plain JPEG bytes first, because ExifInterface can only rewrite an existing JPEG to
      // add the orientation tag.
      try (FileOutputStream fos = new FileOutputStream(szPath)) {
          fos.write(Base64.decode(jpeg64(200, 100), Base64.DEFAULT));
      }
      ExifInterface exif = new ExifInterface(szPath);
      exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + nOrient);
      exif.saveAttributes();
  }

  @Test public void reviewPromptLaunchesReviewFlow()
  {
      CNativeFunctions.requestReviewGameDlg();
      // The stub review request completes at once and the stub launch only logs, so this line
      // shows the launch was reached with this activity.
      assertTrue(logged("Review flow launched for " + GameActivity.class.getName()));
  }

  @Test public void reportsMemoryAndDevice()
  {
      ShadowBuild.setManufacturer("Acme");
      ShadowBuild.setModel("X1");
      ShadowBuild.setVersionRelease("15");
      // The xhdpi qualifier gives a display density of 2.0, which getDisplayDensity is expected to
      // return.
      RuntimeEnvironment.setQualifiers("xhdpi");
      // Robolectric's Debug.getMemoryInfo leaves every count at 0.
      assertEquals(0, CNativeFunctions.getUsedSysMemMB());
      CNativeFunctions.printUsedSysMemMB();
      // Pss, private and shared memory are each printed in megabytes with two decimals, one per
      // line.
      assertTrue(logged("App Memory: Pss=0.00 MB\nPrivate=0.00 MB\nShared=0.00 MB"));
      // The expected format has no space after "OS:".
      assertEquals("Make: Acme Model: X1 OS:15", CNativeFunctions.getDeviceMakeModelAndOS());
      assertEquals(2.0f, CNativeFunctions.getDisplayDensity(), 0);
  }

  @Test public void writesDebugOutput() throws Exception
  {
      // Gives the app a single two-byte signature, so the key hash logged below is fixed.
      shadowOf(m_Activity.getPackageManager()).getInternalMutablePackageInfo(m_Activity.getPackageName()).signatures =
          new Signature[] { new Signature(new byte[] { 1, 2 }) };
      CNativeFunctions.outputHashKeyToDebugConsole();
      assertTrue(logged("App Keyhash is: DKYj4oVfLHXIQq0wL+gg5BtNGX0="));

      File file = new File(m_Activity.getCacheDir(), "five");
      Files.write(file.toPath(), new byte[5]);
      // A readable file logs its length, 5 here. A missing file logs the FileNotFoundException
      // rather than throwing, since the test goes on.
      CNativeFunctions.outputFullFilepathToDebugConsole(file.getPath());
      assertTrue(logged("length: 5"));
      CNativeFunctions.outputFullFilepathToDebugConsole(file.getPath() + ".missing");
      assertTrue(logged("java.io.FileNotFoundException"));

      // The thrown exception's message is the Haxe stack text prefixed with "Haxe Stack trace: ".
      Exception e = assertThrows(Exception.class, () -> CNativeFunctions.forceCrashWithOutput("at Main.hx:3"));
      assertEquals("Haxe Stack trace: at Main.hx:3", e.getMessage());
  }

  @Test public void minimizesAndVibrates()
  {
      // Minimizing starts the home screen with FLAG_ACTIVITY_NEW_TASK as its only flag.
      CNativeFunctions.minimizeApp();
      Intent home = shadowOf(m_Activity).getNextStartedActivity();
      assertEquals(Intent.ACTION_MAIN, home.getAction());
      assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
      assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, home.getFlags());

      // The vibrator receives the duration unchanged: 250 ms.
      CNativeFunctions.vibrate(250);
      assertEquals(250, shadowOf((Vibrator) m_Activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
  }

  @Test public void keyboardAndLifecycleReachHaxe()
  {
      CNativeFunctions.showSoftKeyboard(true);
      assertTrue(CNativeFunctions.isKeyboardOpen());
      // A key that reaches the view's onKeyPreIme marks the keyboard closed. The stub view
      // forwards the key to the extension before its own handling.
      Extension.mainView.onKeyPreIme(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
      assertFalse(CNativeFunctions.isKeyboardOpen());
      CNativeFunctions.showSoftKeyboard(true);
      // Pausing also marks the keyboard closed.
      m_Controller.pause();
      assertFalse(CNativeFunctions.isKeyboardOpen());
      m_Controller.resume().pause().stop();
      m_Activity.onTrimMemory(15);
      // Ten calls for only two controller pauses. Every pause, resume and stop ends with
      // onRemoveFocusFromTextFields, and stop sends nothing else. One extra pause/focus pair comes
      // from the keyboard steps before the first pause.
      assertEquals(List.of("CNativeFunctions.onPauseActivity", "CNativeFunctions.onRemoveFocusFromTextFields",
                           "CNativeFunctions.onPauseActivity", "CNativeFunctions.onRemoveFocusFromTextFields",
                           "CNativeFunctions.onResumeActivity", "CNativeFunctions.onRemoveFocusFromTextFields",
                           "CNativeFunctions.onPauseActivity", "CNativeFunctions.onRemoveFocusFromTextFields",
                           "CNativeFunctions.onRemoveFocusFromTextFields", "CNativeFunctions.onTrimMemory 15"), m_Haxe.m_Calls);
  }

  @Test public void nothingReachesHaxeWithoutCallback()
  {
      CNativeFunctions.showSoftKeyboard(true);
      // Cleared after the keyboard is opened, and the open flag then survives the pause that
      // resets it when a callback is set.
      CNativeFunctions.setHaxeCB(null);
      m_Controller.pause().resume().pause().stop();
      m_Activity.onTrimMemory(15);
      m_Activity.onBackPressed();
      // With no callback, an unknown request code is ignored without throwing.
      m_Activity.onActivityResult(5000, Activity.RESULT_OK, new Intent());
      assertTrue(CNativeFunctions.isKeyboardOpen());
      assertEquals(List.of(), m_Haxe.m_Calls);
  }

  @Test public void getsImageFromCamera() throws Exception
  {
      CNativeFunctions.getImageFromCamera(100);
      // With no app answering ACTION_IMAGE_CAPTURE, nothing is started, and no failure reaches
      // Haxe either, as the final list shows.
      assertNull(shadowOf(m_Activity).getNextStartedActivityForResult());

      ResolveInfo camera = new ResolveInfo();
      camera.activityInfo = new ActivityInfo();
      camera.activityInfo.packageName = "com.example.camera";
      camera.activityInfo.name = "Camera";
      // Registers a camera app so the capture intent resolves.
      shadowOf(m_Activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
      CNativeFunctions.getImageFromCamera(100);
      Intent capture = shadowOf(m_Activity).getNextStartedActivityForResult().intent;
      Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
      File photo = new File(CNativeFunctions.m_szCurrentPhotoPath);
      assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
      // The output URI comes from the app's FileProvider authority, and its last segment names the
      // file whose path is kept in m_szCurrentPhotoPath.
      assertEquals("com.inertiasoftware.tiletwistworld.fileprovider", output.getAuthority());
      assertEquals(photo.getName(), output.getLastPathSegment());

      // Stands in for the camera app by writing the photo at the path the extension chose.
      writePhoto(photo.getPath(), ExifInterface.ORIENTATION_ROTATE_90);
      // A 200x100 photo tagged rotate-90 comes back as 50x100: the longer side is capped at 100
      // and the sides swap. A cancel with null data reports CanceledByUser.
      shadowOf(m_Activity).receiveResult(capture, Activity.RESULT_OK, new Intent());
      shadowOf(m_Activity).receiveResult(capture, Activity.RESULT_CANCELED, null);
      assertEquals(List.of("CNativeFunctions.onImageGotFromCamera 50x100",
                           "CNativeFunctions.onImgFailedToGetFromCamera CanceledByUser"), m_Haxe.m_Calls);
  }

  @Test public void getsImageFromGallery() throws Exception
  {
      CNativeFunctions.getImageFromGallery(100);
      // The pick is wrapped in a chooser, and results are matched to the chooser intent, not to
      // the inner GET_CONTENT intent.
      Intent chooser = shadowOf(m_Activity).getNextStartedActivityForResult().intent;
      Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
      assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
      assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

      File photo = new File(m_Activity.getCacheDir(), "photo.jpg");
      writePhoto(photo.getPath(), ExifInterface.ORIENTATION_ROTATE_270);
      // Three outcomes are checked: a rotate-270 photo gives 50x100, a cancel gives
      // CanceledByUser, and a URI to a missing file gives FileNotFound.
      shadowOf(m_Activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
      shadowOf(m_Activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
      shadowOf(m_Activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(photo + ".missing"))));
      assertEquals(List.of("CNativeFunctions.onImageGotFromGallery 50x100",
                           "CNativeFunctions.onImgFailedToGetFromGallery CanceledByUser",
                           "CNativeFunctions.onImgFailedToGetFromGallery FileNotFound"), m_Haxe.m_Calls);
  }

  @Test public void requestsStoragePermission()
  {
      String szPermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
      // The first request sends the permission dialog. A denied answer then reports UserNotGranted
      // and a granted answer reports success.
      CNativeFunctions.requestStoragePermission();
      assertEquals(CNativeFunctions.REQUEST_WRITE_EXTERNAL_STORAGE, shadowOf(m_Activity).getLastRequestedPermission().requestCode);
      m_Activity.onRequestPermissionsResult(CNativeFunctions.REQUEST_WRITE_EXTERNAL_STORAGE, new String[] { szPermission }, new int[] { PackageManager.PERMISSION_DENIED });
      m_Activity.onRequestPermissionsResult(CNativeFunctions.REQUEST_WRITE_EXTERNAL_STORAGE, new String[] { szPermission }, new int[] { PackageManager.PERMISSION_GRANTED });
      shadowOf(m_Activity.getPackageManager()).setShouldShowRequestPermissionRationale(szPermission, true);
      // When the system wants a rationale shown, the request reports UserNeedsExplanation. Once
      // the permission is held, a request reports success straight away.
      CNativeFunctions.requestStoragePermission();
      shadowOf(m_Activity.getApplication()).grantPermissions(szPermission);
      CNativeFunctions.requestStoragePermission();
      assertEquals(List.of("CNativeFunctions.onRequestWriteStoragePermissionFailed UserNotGranted",
                           "CNativeFunctions.onRequestWriteStoragePermissionSuccess",
                           "CNativeFunctions.onRequestWriteStoragePermissionFailed UserNeedsExplanation",
                           "CNativeFunctions.onRequestWriteStoragePermissionSuccess"), m_Haxe.m_Calls);
  }

  @Test public void checksInstagramInstalled()
  {
      assertFalse(CNativeFunctions.isInstagramInstalled());
      PackageInfo info = new PackageInfo();
      info.packageName = "com.instagram.android";
      info.applicationInfo = new ApplicationInfo();
      info.applicationInfo.packageName = info.packageName;
      info.applicationInfo.enabled = true;
      shadowOf(m_Activity.getPackageManager()).installPackage(info);
      // Installed is not enough on its own: the same package counts as absent once it is disabled.
      assertTrue(CNativeFunctions.isInstagramInstalled());
      info.applicationInfo.enabled = false;
      shadowOf(m_Activity.getPackageManager()).installPackage(info);
      assertFalse(CNativeFunctions.isInstagramInstalled());
  }

  Intent sharedIntent()
  {
      // Consumes the next started activity, checks that it is a chooser and returns the intent it
      // wraps. Each call uses up one started activity.
      Intent chooser = shadowOf(m_Activity).getNextStartedActivity();
      assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
      return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
  }

  @Test public void sharesToApps() throws Exception
  {
      CNativeFunctions.shareLinkToApps("https://example.com");
      assertEquals("https://example.com", sharedIntent().getStringExtra(Intent.EXTRA_TEXT));

      // The GIF bytes are stored where the content resolver can read them back byte for byte
      // through the shared URI.
      CNativeFunctions.shareGifToApps(Base64.encodeToString("GIF89a".getBytes(), Base64.DEFAULT));
      Uri gif = sharedIntent().getParcelableExtra(Intent.EXTRA_STREAM);
      try (InputStream in = m_Activity.getContentResolver().openInputStream(gif)) {
          assertEquals("GIF89a", new String(in.readAllBytes()));
      }

      CNativeFunctions.shareImageToApps(jpeg64(8, 6));
      Uri jpg = sharedIntent().getParcelableExtra(Intent.EXTRA_STREAM);
      assertTrue(jpg.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/"));
      // None of the share functions reports anything to Haxe.
      assertEquals(List.of(), m_Haxe.m_Calls);
  }

  @Test public void printsImage()
  {
      CNativeFunctions.printImage("Score", jpeg64(8, 6));
      // Robolectric has no print service: PrintManager.print says so when PrintHelper reaches it.
      assertEquals("Feature android.software.print not available", ShadowLog.getLogsForTag("PrintManager").get(0).msg);
  }

  @Test public void resizesAndOrientsBitmaps()
  {
      CNativeFunctions functions = new CNativeFunctions();
      // The cap is a static field read by resizeBitmap, so it must be set before the calls below.
      CNativeFunctions.m_nMaxBitmapWid = 100;
      Bitmap small = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
      // A bitmap already within the cap comes back as the same object, not a copy.
      assertSame(small, functions.resizeBitmap(small));
      Bitmap wide = functions.resizeBitmap(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888));
      Bitmap tall = functions.resizeBitmap(Bitmap.createBitmap(200, 400, Bitmap.Config.ARGB_8888));
      // The longer side is capped with the aspect ratio kept: 400x200 becomes 100x50, and 200x400
      // becomes 50x100.
      assertEquals("100x50 50x100", wide.getWidth() + "x" + wide.getHeight() + " " + tall.getWidth() + "x" + tall.getHeight());
      // EXIF orientation codes run from 1 to 8. Codes 5 (transpose) and up swap width and height;
      // the rest keep 80x60.
      for (int nOrient = ExifInterface.ORIENTATION_NORMAL; nOrient <= ExifInterface.ORIENTATION_ROTATE_270; nOrient++)
      {
          Bitmap bmp = functions.orientateBmp(small, nOrient);
          boolean bSwapped = nOrient >= ExifInterface.ORIENTATION_TRANSPOSE;
          assertEquals("orientation " + nOrient, bSwapped ? "60x80" : "80x60", bmp.getWidth() + "x" + bmp.getHeight());
      }
      CNativeFunctions.m_nMaxBitmapWid = 0;
      // A cap of 0 makes resizeBitmap return null, even for a bitmap it would otherwise pass
      // through.
      assertNull(functions.resizeBitmap(small));
  }
}
