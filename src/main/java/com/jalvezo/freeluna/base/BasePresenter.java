/*
 * Presenter base type with a start hook that does nothing unless overridden.
 */
package com.jalvezo.freeluna.base;

public interface BasePresenter {
  default void start() {
  }
}
