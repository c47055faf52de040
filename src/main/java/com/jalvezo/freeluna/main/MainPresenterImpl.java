/*
 * Drives the main container screen by reading network, location permission, Bluetooth and login
 * state from the injected managers and turning them into snack bar, badge and dialog calls on the
 * view. The view is nullable and can be swapped through setMainView, so every call on it is
 * guarded. Two broadcast receivers, exposed by getters, react to events: one follows Bluetooth on
 * and off changes, the other shows the coupon badge. Permission results are relayed to at most one
 * registered PermissionReceiver, and a granted result also starts the SDK radar for a logged-in
 * user.
 */
package com.jalvezo.freeluna.main;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalvezo.freeluna.utils.ConnectionManager;
import com.jalvezo.freeluna.utils.PermissionsManager;
import com.jalvezo.freeluna.utils.UserDataManager;

import it.near.sdk.JalveZoManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class MainPresenterImpl implements MainContract.ContainerPresenter {
  /**
   * Null when no view is attached, so each use checks it first.
   */
  @Nullable
  private MainContract.ContainerView mainView;
  private ConnectionManager connectionManager;
  private PermissionsManager permissionsManager;
  private final UserDataManager userDataManager;

  @NotNull
  private final BroadcastReceiver btReceiver;
  @NotNull
  private final BroadcastReceiver couponBadgeUpdateReceiver;

  @SuppressLint(value = {"MissingPermission"})
  @Override
  public void start() {
    MainContract.ContainerPresenter.super.start();
    // Both snack bars are hidden first, so the checks below decide from a clean state which one,
    // if any, shows.
    if (mainView != null) {
      mainView.hideLocationSnackBar();
    }

    if (mainView != null) {
      mainView.hideBluetoothSnackBar();
    }

    // Permission and Bluetooth checks run only for a logged-in user; otherwise both bars stay
    // hidden.
    if (this.userDataManager.isUserLoggedIn()) {
      // Without location permission the location bar shows and Bluetooth is never checked, so its
      // bar stays hidden.
      if (!this.checkPermissions()) {
        if (mainView != null) {
          mainView.showLocationSnackBar();
        }

        if (mainView != null) {
          mainView.hideBluetoothSnackBar();
        }
      } else {
        if (mainView != null) {
          mainView.hideLocationSnackBar();
        }
        // The radar starts only when the user is logged in and has location permission; Bluetooth
        // state changes the snack bar but not whether the radar starts.
        JalveZoManager.getInstance().startRadar();
        if (!this.checkBluetooth()) {
          if (mainView != null) {
            mainView.showBluetoothSnackBar();
          }
        } else {
          if (mainView != null) {
            mainView.hideBluetoothSnackBar();
          }
        }
      }
    }

    // The badge follows network state regardless of login: connected shows it and offline hides
    // it.
    if (!this.isConnected()) {
      if (mainView != null) {
        mainView.hideNotificationBadge();
      }
    } else {
      if (mainView != null) {
        mainView.setNotificationBadge();
      }
    }
  }

  @Override
  public void stop() {
  }

  @Override
  public boolean isConnected() {
    return this.connectionManager.checkNetwork();
  }

  @Override
  public boolean checkPermissions() {
    return this.permissionsManager.locationPermissionGranted();
  }

  @Override
  public boolean checkBluetooth() {
    return this.connectionManager.checkBluetooth();
  }

  @Override
  public void setUserDataPoints() {
    this.userDataManager.setPreviouslySavedUserDataPoints();
  }

  @Override
  public void askPermissions() {
    if (mainView != null) {
      mainView.showPermissionsDialog();
    }
  }

  @Override
  public void askLocationPermissions() {
    if (mainView != null) {
      mainView.askLocationPermission();
    }
  }

  @Override
  public void onNavigationItemClicked(int position) {
    // Each tab change re-checks location permission for a logged-in user and toggles only the
    // location bar; the Bluetooth bar is left as it was.
    if (this.userDataManager.isUserLoggedIn()) {
      if (!this.checkPermissions()) {
        if (mainView != null) {
          mainView.showLocationSnackBar();
        }
      } else {
        if (mainView != null) {
          mainView.hideLocationSnackBar();
        }
      }
    }
  }

  @Override
  public void turnOnLocation() {
    // Shows the same dialog as askPermissions.
    if (mainView != null) {
      mainView.showPermissionsDialog();
    }
  }

  @Override
  public void turnOnBluetooth() {
    if (mainView != null) {
      mainView.showBluetoothSystemDialog();
    }
  }

  @SuppressLint(value = {"MissingPermission"})
  @Override
  public void propagatePermissionsGranted() {
    // The radar starts before the receiver is told, and only for a logged-in user; the receiver is
    // notified either way.
    if (this.userDataManager.isUserLoggedIn()) {
      JalveZoManager.getInstance().startRadar();
    }

    if (permissionReceiver != null) {
      permissionReceiver.onPermissionsGranted();
    }
  }

  @Override
  public void propagatePermissionsDenied() {

    // Does nothing if no receiver is registered.
    if (permissionReceiver != null) {
      permissionReceiver.onPermissionsDenied();
    }
  }

  /**
   * Single receiver slot; addPermissionsReceiver overwrites it.
   */
  private MainContract.PermissionReceiver permissionReceiver;

  @Override
  public void addPermissionsReceiver(@NotNull
  MainContract.PermissionReceiver permissionReceiver) {
    this.permissionReceiver = permissionReceiver;
  }

  @Override
  public void removePermissionsReceiver(@NotNull
  MainContract.PermissionReceiver permissionReceiver) {
    // Clears the slot whichever receiver is passed in.
    this.permissionReceiver = null;
  }

  @Nullable
  public final MainContract.ContainerView getMainView() {
    return this.mainView;
  }

  public final void setMainView(@Nullable
  MainContract.ContainerView mainView) {
    this.mainView = mainView;
  }

  @NotNull
  public final BroadcastReceiver getBtReceiver() {
    return this.btReceiver;
  }

  @NotNull
  public final BroadcastReceiver getCouponBadgeUpdateReceiver() {
    return this.couponBadgeUpdateReceiver;
  }

  /**
   * Both receivers are built here so the fields can be final. They read the view through
   * getMainView when a broadcast arrives, so a view set later through setMainView is used.
   */
  public MainPresenterImpl(@Nullable
  MainContract.ContainerView mainView,
      @NotNull
      ConnectionManager connectionManager,
      @NotNull
      PermissionsManager permissionsManager,
      @NotNull
      UserDataManager userDataManager) {
    super();

    this.mainView = mainView;
    this.connectionManager = connectionManager;
    this.permissionsManager = permissionsManager;
    this.userDataManager = userDataManager;

    this.btReceiver = new BroadcastReceiver() {

      @Override
      public void onReceive(
          @NotNull Context context,
          @NotNull Intent intent) {

        String action = intent.getAction();

        // Broadcasts with any other action are ignored.
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
          int state = intent.getIntExtra(
              BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);

          // STATE_OFF shows the snack bar and STATE_ON hides it. Any other value, including the
          // MIN_VALUE default when the extra is missing, changes nothing.
          switch (state) {

            case BluetoothAdapter.STATE_OFF:
            {
              final MainContract.ContainerView view =
                  MainPresenterImpl.this.getMainView();

              if (view != null) {
                view.showBluetoothSnackBar();
              }

            }

            //Showing snackbar.
            break;
            case BluetoothAdapter.STATE_ON:
            {
              final MainContract.ContainerView view =
                  MainPresenterImpl.this.getMainView();

              if (view != null) {
                view.hideBluetoothSnackBar();
              }

            }

            //Hiding snackbar.
            break;
          }
        }

      }
    };

    // Every broadcast delivered here shows the badge; the intent and context are not read, so both
    // may be null.
    this.couponBadgeUpdateReceiver = new BroadcastReceiver() {

      @Override
      public void onReceive(@Nullable
      Context context,
          @Nullable
          Intent intent) {

        MainContract.ContainerView view = MainPresenterImpl.this.getMainView();
        if (view != null) {
          view.setNotificationBadge();
        }
      }
    };
  }
}
