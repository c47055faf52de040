/*
 * Pager adapter for the main screen that serves a fixed list of two fragments, hotspots at
 * position 0 and coupons at position 1. It also remembers which fragment the pager last made
 * primary, so that callers can reach it through getCurrentFrag.
 */
package com.jalvezo.freeluna.main;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.jalvezo.freeluna.main.hotspots.HotspotsFragment;

import java.util.ArrayList;

import org.jetbrains.annotations.Nullable;

public final class ViewPagerAdapter extends FragmentPagerAdapter {
  @org.jetbrains.annotations.NotNull
  @Override
  public Fragment getItem(int position) {
    return this.fragments.get(position);
  }

  @Override
  public int getCount() {
    return this.fragments.size();
  }

  @Override
  public void setPrimaryItem(@Nullable
  ViewGroup container,
      int position,
      @org.jetbrains.annotations.NotNull
      Object object) {

    // Records the primary fragment before delegating; the reference check skips reassigning the
    // same instance.
    if (this.currentFragment != object) {
      this.currentFragment = (Fragment) object;
    }

    super.setPrimaryItem(container, position, object);
  }

  private final ArrayList<Fragment> fragments = new ArrayList<>();
  /**
   * Stays null until the pager first calls setPrimaryItem.
   */
  private Fragment currentFragment;

  @Nullable
  public final Fragment getCurrentFrag() {
    return this.currentFragment;
  }

  public ViewPagerAdapter(
      @org.jetbrains.annotations.NotNull
      FragmentManager fm) {
    super(fm);

    this.fragments.clear();
    this.fragments.add(HotspotsFragment.Companion.newInstance(0));
    this.fragments.add(com.jalvezo.freeluna.main.coupons.CouponsFragment.Companion.newInstance(1));
  }
}
