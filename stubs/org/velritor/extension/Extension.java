/*
 Stand-in for the game engine's extension base class, which can't be had here. It holds what the
 engine's activity hands its extensions and the lifecycle hooks that CNativeFunctions overrides.
*/
package org.velritor.extension;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

public class Extension {

  public static Activity mainActivity;
  public static Context mainContext;
  public static View mainView;

  public void onCreate(Bundle savedInstanceState, Activity activity) { }

  public boolean onActivityResult(int requestCode, int resultCode, Intent data) { return true; }

  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) { }

  public void onBackButton() { }

  public void onTrimMemory(int level) { }

  public void onPause() { }

  public void onResume() { }

  public void onStop() { }

  public void onKeyPreIme(int keyCode, KeyEvent event) { }
}
