/*
 * Defines the contract between the main container screen and its presenter. The view exposes show
 * and hide calls for the snack bars, the notification badge and the permission dialogs. The
 * presenter answers state queries and reacts to navigation, permission and system events.
 * PermissionReceiver lets another component learn the outcome of a permission request that the
 * presenter relays.
 */
package com.jalvezo.freeluna.main;

import com.jalvezo.freeluna.base.BasePresenter;
import com.jalvezo.freeluna.base.BaseView;

public interface MainContract {

  public static interface ContainerView extends BaseView<ContainerPresenter>
  {
    public void setNotificationBadge();

    public void hideNotificationBadge();

    public void showLocationSnackBar();

    public void hideLocationSnackBar();

    public void showBluetoothSnackBar();

    public void hideBluetoothSnackBar();

    public void showPermissionsDialog();

    public void askLocationPermission();

    public void showBluetoothSystemDialog();
  }

  public static interface ContainerPresenter extends BasePresenter
  {
    public boolean isConnected();

    public boolean checkPermissions();

    public boolean checkBluetooth();

    public void setUserDataPoints();

    public void askPermissions();

    public void askLocationPermissions();

    public void onNavigationItemClicked(int position);

    public void turnOnLocation();

    public void turnOnBluetooth();

    public void propagatePermissionsGranted();

    public void propagatePermissionsDenied();

    /**
     * In MainPresenterImpl only one receiver is held, so registering replaces any earlier one.
     */
    public void addPermissionsReceiver(@org.jetbrains.annotations.NotNull
    PermissionReceiver permissionReceiver);

    public void removePermissionsReceiver(@org.jetbrains.annotations.NotNull
    PermissionReceiver permissionReceiver);

    public void stop();
  }

  public static interface PermissionReceiver
  {
    public void onPermissionsGranted();

    public void onPermissionsDenied();
  }
}
