/*
 * View base type parameterised by its presenter; setPresenter is a no-op by default.
 */
package com.jalvezo.freeluna.base;

public interface BaseView<T> {
  default void setPresenter(T presenter) {
  }
}
