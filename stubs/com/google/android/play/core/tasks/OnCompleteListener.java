/* Stand-in for the store library's task listener, which can't be had here. */
package com.google.android.play.core.tasks;

public interface OnCompleteListener<T> {

  void onComplete(Task<T> task);
}
