package com.jalvezo.freeluna.main;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

import com.jalvezo.freeluna.utils.ConnectionManager;
import com.jalvezo.freeluna.utils.PermissionsManager;
import com.jalvezo.freeluna.utils.UserDataManager;

import it.near.sdk.JalveZoManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The view is nullable, and every view call is null-checked, so the presenter can outlive a
 * detached view. The two receivers are only built here; they are never registered here.
 */
public final class MainPresenterImpl implements MainContract.ContainerPresenter {
  @Nullable
  private MainContract.ContainerView mainView;
  private ConnectionManager connectionManager;
  private PermissionsManager permissionsManager;
  private final UserDataManager userDataManager;

  @org.jetbrains.annotations.NotNull
  private final BroadcastReceiver btReceiver;
  @org.jetbrains.annotations.NotNull
  private final BroadcastReceiver couponBadgeUpdateReceiver;

  /**
   * The radar is started only after checkPermissions has returned true.
   */
  @SuppressLint(value = {"MissingPermission"})
  @Override
  public void start() {
    MainContract.ContainerPresenter.super.start();
    MainContract.ContainerView mainView = this.mainView;
    if (mainView != null) {
      // Both snack bars are hidden first, then re-shown below from the current state, so stale
      // prompts never persist.
      mainView.hideLocationSnackBar();
    }

    MainContract.ContainerView bluetoothView = this.mainView;
    if (bluetoothView != null) {
      bluetoothView.hideBluetoothSnackBar();
    }

    // Logged-out users get no location or Bluetooth prompt and no radar.
    if (this.userDataManager.isUserLoggedIn()) {
      if (!this.checkPermissions()) {
        MainContract.ContainerView locationView = this.mainView;
        if (locationView != null) {
          locationView.showLocationSnackBar();
        }

        // While location permission is missing, the Bluetooth prompt stays hidden, so only one
        // prompt shows at a time.
        MainContract.ContainerView btView = this.mainView;
        if (btView != null) {
          btView.hideBluetoothSnackBar();
        }
      } else {
        MainContract.ContainerView locationView = this.mainView;
        if (locationView != null) {
          locationView.hideLocationSnackBar();
        }
        JalveZoManager.getInstance().startRadar();
        if (!this.checkBluetooth()) {
          MainContract.ContainerView btView = this.mainView;
          if (btView != null) {
            btView.showBluetoothSnackBar();
          }
        } else {
          MainContract.ContainerView btView = this.mainView;
          if (btView != null) {
            btView.hideBluetoothSnackBar();
          }
        }
      }
    }

    // The badge follows network state: set when online, hidden when offline.
    if (!this.isConnected()) {
      MainContract.ContainerView badgeView = this.mainView;
      if (badgeView != null) {
        badgeView.hideNotificationBadge();
      }
    } else {
      MainContract.ContainerView badgeView = this.mainView;
      if (badgeView != null) {
        badgeView.setNotificationBadge();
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
    MainContract.ContainerView mainView = this.mainView;
    if (mainView != null) {
      mainView.showPermissionsDialog();
    }
  }

  @Override
  public void askLocationPermissions() {
    MainContract.ContainerView mainView = this.mainView;
    if (mainView != null) {
      mainView.askLocationPermission();
    }
  }

  /**
   * Re-checks location permission on every tab change for logged-in users; the tab position does
   * not affect the result.
   */
  @Override
  public void onNavigationItemClicked(int position) {
    if (this.userDataManager.isUserLoggedIn()) {
      if (!this.checkPermissions()) {
        MainContract.ContainerView mainView = this.mainView;
        if (mainView != null) {
          mainView.showLocationSnackBar();
        }
      } else {
        MainContract.ContainerView mainView = this.mainView;
        if (mainView != null) {
          mainView.hideLocationSnackBar();
        }
      }
    }
  }

  @Override
  public void turnOnLocation() {
    // Shows the same dialog as askPermissions.
    MainContract.ContainerView mainView = this.mainView;
    if (mainView != null) {
      mainView.showPermissionsDialog();
    }
  }

  @Override
  public void turnOnBluetooth() {
    MainContract.ContainerView mainView = this.mainView;
    if (mainView != null) {
      mainView.showBluetoothSystemDialog();
    }
  }

  @SuppressLint(value = {"MissingPermission"})
  @Override
  public void propagatePermissionsGranted() {
    // The radar is started before the receiver is told, and only for logged-in users.
    if (this.userDataManager.isUserLoggedIn()) {
      JalveZoManager.getInstance().startRadar();
    }

    MainContract.PermissionReceiver permissionReceiver = this.permissionReceiver;
    if (permissionReceiver != null) {
      permissionReceiver.onPermissionsGranted();
    }
  }

  @Override
  public void propagatePermissionsDenied() {

    MainContract.PermissionReceiver permissionReceiver = this.permissionReceiver;
    if (permissionReceiver != null) {
      permissionReceiver.onPermissionsDenied();
    }
  }

  /**
   * Holds at most one receiver; adding a second one replaces the first.
   */
  private MainContract.PermissionReceiver permissionReceiver;

  @Override
  public void addPermissionsReceiver(@org.jetbrains.annotations.NotNull
  MainContract.PermissionReceiver permissionReceiver) {
    this.permissionReceiver = permissionReceiver;
  }

  @Override
  public void removePermissionsReceiver(@org.jetbrains.annotations.NotNull
  MainContract.PermissionReceiver permissionReceiver) {
    // The argument is not compared, so this always clears whatever receiver is stored.
    this.permissionReceiver = (MainContract.PermissionReceiver) null;
  }

  @Nullable
  public final MainContract.ContainerView getMainView() {
    return this.mainView;
  }

  public final void setMainView(@Nullable
  MainContract.ContainerView mainView) {
    this.mainView = mainView;
  }

  @org.jetbrains.annotations.NotNull
  public final BroadcastReceiver getBtReceiver() {
    return this.btReceiver;
  }

  @org.jetbrains.annotations.NotNull
  public final BroadcastReceiver getCouponBadgeUpdateReceiver() {
    return this.couponBadgeUpdateReceiver;
  }

  public MainPresenterImpl(@Nullable
  MainContract.ContainerView mainView,
      @org.jetbrains.annotations.NotNull
      ConnectionManager connectionManager,
      @org.jetbrains.annotations.NotNull
      PermissionsManager permissionsManager,
      @org.jetbrains.annotations.NotNull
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

        if (Intrinsics.areEqual(action,
            "android.bluetooth.adapter.action.STATE_CHANGED")) {
          int state = intent.getIntExtra(
              "android.bluetooth.adapter.extra.STATE", Integer.MIN_VALUE);

          // State 10 shows the snack bar and 12 hides it. Any other value, including the MIN_VALUE
          // default when the extra is missing, changes nothing.
          switch (state) {

            case 10:
            {
              final MainContract.ContainerView view =
                  MainPresenterImpl.this.getMainView();

              if (view != null) {
                view.showBluetoothSnackBar();
              }

            }

            //Showing snackbar.
            break;
            case 12:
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

    // Sets the badge for any broadcast it gets. Context and intent are never read, so both may be
    // null.
    this.couponBadgeUpdateReceiver = (BroadcastReceiver) (new BroadcastReceiver() {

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
    });
  }
}
