package com.jalvezo.freeluna.main.coupons;

import com.jalvezo.freeluna.base.BasePresenter;
import com.jalvezo.freeluna.base.BaseView;
import com.jalvezo.freeluna.data.Coupon;

import java.util.List;

/**
 * Contract between the coupons list and its presenter.
 */
public interface CouponsContract {

    /**
     * Shows the loading spinner, the list or the empty state.
     */
    interface CouponsView extends BaseView<CouponsPresenter> {
        void showLoadingCoupons();

        void hideLoadingCoupons();

        void showEmptyList();

        void showCouponsList(List<Coupon> couponList);
    }

    /**
     * Reconciles the profile, loads the coupons and hands them to the view.
     */
    interface CouponsPresenter extends BasePresenter {
        void stop();

        void reloadCoupons();

        boolean isConnected();

        void fetchCoupons();

        void onCouponDownloadError();

        void onCouponsDownloaded(List<Coupon> couponList);
    }
}
