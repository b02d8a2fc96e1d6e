/*
 * Reads CNativeFunctions' shared static callback on every press, so setting or clearing it takes
 * effect at once.
 */
package org.velritor.lime;

/*
 Hands the Android back key to Haxe. Nothing happens while no Haxe callback is set.
*/
class CBackButton {

  public static void onBackButton()
  {
        if (CNativeFunctions.m_Callback == null) { return; }
        CNativeFunctions.m_Callback.call0("CBackButton", "onBackButton");
  }
}
