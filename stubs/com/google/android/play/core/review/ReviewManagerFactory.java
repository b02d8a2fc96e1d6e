/* Stand-in for the store's in-app review factory, which can't be had here. */
package com.google.android.play.core.review;

import android.content.Context;

public class ReviewManagerFactory {

  public static ReviewManager create(Context context)
  {
      return new ReviewManager();
  }
}
