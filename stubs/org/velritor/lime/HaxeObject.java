/*
 Stand-in for the Haxe runtime's callback object, which can't be had here. Each call is written
 to the log (class, function, arguments), so that a run shows what Haxe would receive.
*/
package org.velritor.lime;

import android.util.Log;

public class HaxeObject {

  public void call0(String szClass, String szFunction)
  {
      Log.i("trace", "Haxe " + szClass + "." + szFunction + "()");
  }

  public void call1(String szClass, String szFunction, Object arg0)
  {
      Log.i("trace", "Haxe " + szClass + "." + szFunction + "(" + arg0 + ")");
  }

  public void call3(String szClass, String szFunction, Object arg0, Object arg1, Object arg2)
  {
      Log.i("trace", "Haxe " + szClass + "." + szFunction + "(" + arg0 + ", " + arg1 + ", " + arg2 + ")");
  }
}
