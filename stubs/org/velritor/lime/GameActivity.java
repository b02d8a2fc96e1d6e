/*
 Stand-in for the game engine's activity, which can't be had here. It sets the Extension statics,
 creates the CNativeFunctions extension and hands it the Android lifecycle and the back key.
*/
package org.velritor.lime;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import org.velritor.extension.Extension;

public class GameActivity extends Activity {

  private CNativeFunctions m_Extension;

  @Override protected void onCreate(Bundle savedInstanceState)
  {
      super.onCreate(savedInstanceState);
      View view = new View(this) {
          @Override public boolean onKeyPreIme(int keyCode, KeyEvent event)
          {
              m_Extension.onKeyPreIme(keyCode, event);
              return super.onKeyPreIme(keyCode, event);
          }
      };
      setContentView(view);
      Extension.mainActivity = this;
      Extension.mainContext = this;
      Extension.mainView = view;
      m_Extension = new CNativeFunctions();
      m_Extension.onCreate(savedInstanceState, this);
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
      super.onActivityResult(requestCode, resultCode, data);
      m_Extension.onActivityResult(requestCode, resultCode, data);
  }

  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      m_Extension.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  @Override protected void onPause()
  {
      super.onPause();
      m_Extension.onPause();
  }

  @Override protected void onResume()
  {
      super.onResume();
      m_Extension.onResume();
  }

  @Override protected void onStop()
  {
      super.onStop();
      m_Extension.onStop();
  }

  @Override public void onTrimMemory(int level)
  {
      super.onTrimMemory(level);
      m_Extension.onTrimMemory(level);
  }

  /**
   * Skips super, so unlike Activity's default, the back key never finishes the activity here.
   */
  @Override public void onBackPressed()
  {
      m_Extension.onBackButton();
  }
}
