/*
 Stand-in for the store's in-app review service, which can't be had here: the request always
 succeeds with a ReviewInfo, and the launch only logs.
*/
package com.google.android.play.core.review;

import android.app.Activity;
import android.util.Log;

import com.google.android.play.core.tasks.Task;

public class ReviewManager {

  public Task<ReviewInfo> requestReviewFlow()
  {
      return new Task<ReviewInfo>(new ReviewInfo());
  }

  /**
   * Returns nothing here; the library's launchReviewFlow returns a Task.
   */
  public void launchReviewFlow(Activity activity, ReviewInfo reviewInfo)
  {
      Log.i("trace", "Review flow launched for " + activity.getClass().getName());
  }
}
