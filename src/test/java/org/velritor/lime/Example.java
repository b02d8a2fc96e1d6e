/*
 * Runs a gallery pick once, end to end. It builds the activity, asks for an image capped at 1024,
 * then answers the chooser with the given file, so the extension loads, resizes and orients it and
 * reports the outcome to the logging HaxeObject.
 */
package org.velritor.lime;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/*
 Plays Haxe's part: asks for a picture from the gallery, at most 1024 px wide, and answers the pick
 with the file named by -Dimage. The log shows what reaches Haxe:
   mvn -q test -Dtest=Example -Dimage=photo.jpg -Drobolectric.logging=stdout
*/
@RunWith(RobolectricTestRunner.class)
public class Example {

  @Test public void getImageFromGallery()
  {
      GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
      CNativeFunctions.setHaxeCB(new HaxeObject());
      CNativeFunctions.getImageFromGallery(1024);
      Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
      // Without -Dimage, getProperty gives null, and new File(null) throws a NullPointerException.
      Uri uri = Uri.fromFile(new File(System.getProperty("image")));
      shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
  }
}
