/*
 Stand-in for the store library's task, which can't be had here: it is complete when created,
 and successful when it holds a result.
*/
package com.google.android.play.core.tasks;

public class Task<T> {

  private final T m_Result;

  public Task(T result)
  {
      m_Result = result;
  }

  public boolean isSuccessful()
  {
      return m_Result != null;
  }

  public T getResult()
  {
      return m_Result;
  }

  public Task<T> addOnCompleteListener(OnCompleteListener<T> listener)
  {
      // Calls the listener at once; the library defers it.
      listener.onComplete(this);
      return this;
  }
}
