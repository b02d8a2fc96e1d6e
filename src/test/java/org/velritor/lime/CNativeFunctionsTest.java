package org.velritor.lime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.velritor.extension.Extension;

@RunWith(RobolectricTestRunner.class)
public class CNativeFunctionsTest {

  /** Plays Haxe's part: keeps each call it receives as "Class.function args". */
  static class CHaxeCalls extends HaxeObject {
    final List<String> m_Calls = new ArrayList<>();
    @Override public void call0(String szClass, String szFunction) { m_Calls.add(szClass + "." + szFunction); }
    @Override public void call1(String szClass, String szFunction, Object arg0) { m_Calls.add(szClass + "." + szFunction + " " + arg0); }
    @Override public void call3(String szClass, String szFunction, Object arg0, Object arg1, Object arg2) { m_Calls.add(szClass + "." + szFunction + " " + arg1 + "x" + arg2); }
  }

  ActivityController<GameActivity> m_Controller;
  GameActivity m_Activity;
  CHaxeCalls m_Haxe = new CHaxeCalls();

  @Before public void setUp()
  {
      m_Controller = Robolectric.buildActivity(GameActivity.class).setup();
      m_Activity = m_Controller.get();
      CNativeFunctions.setHaxeCB(m_Haxe);
  }

  static String jpeg64(int nWid, int nHei)
  {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      Bitmap.createBitmap(nWid, nHei, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, baos);
      return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
  }

  @Test public void startsAndJoinsTheExtension()
  {
      assertSame(m_Activity, Extension.mainActivity);
      assertSame(m_Activity, Extension.mainContext);
      assertSame(m_Activity, Extension.mainView.getContext());
      m_Controller.pause();
      assertEquals(List.of("CNativeFunctions.onPauseActivity", "CNativeFunctions.onRemoveFocusFromTextFields"), m_Haxe.m_Calls);
  }

  @Test public void backKeyReachesHaxe()
  {
      m_Activity.onBackPressed();
      assertEquals(List.of("CBackButton.onBackButton"), m_Haxe.m_Calls);
  }

  @Test public void savesImageToGallery()
  {
      CNativeFunctions.saveImageToGallery(jpeg64(8, 6), "Title", "Desc");
      assertEquals(List.of("CNativeFunctions.onImgSavedToGallerySuccess"), m_Haxe.m_Calls);
      List<ShadowContentResolver.InsertStatement> rows = shadowOf(m_Activity.getContentResolver()).getInsertStatements();
      assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, rows.get(0).getUri());
      assertEquals("Title", rows.get(0).getContentValues().getAsString(MediaStore.Images.Media.TITLE));
  }

  @Test public void safeAreaIsTheWholeDisplayWithoutCutout()
  {
      CNativeFunctions.initSafeAreaRect();
      DisplayMetrics metrics = m_Activity.getResources().getDisplayMetrics();
      assertEquals("0,0," + metrics.widthPixels + "," + metrics.heightPixels, CNativeFunctions.getSafeAreaRect());
  }

  @Test public void sharesImageToInstagram()
  {
      CNativeFunctions.shareImageToInstagram(jpeg64(8, 6));
      Intent intent = shadowOf(m_Activity).getNextStartedActivity();
      assertEquals(Intent.ACTION_SEND, intent.getAction());
      assertEquals("com.instagram.android", intent.getPackage());
      assertEquals("image/*", intent.getType());
      Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
      assertTrue(stream.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/"));
  }
}
