package com.jalvezo.freeluna.main.hotspots;

import com.jalvezo.freeluna.base.BasePresenter;
import com.jalvezo.freeluna.base.BaseView;

import java.util.List;

/**
 * Contract between the hotspot map with its connection panel and their presenter.
 */
public interface HotspotsContract {

    /**
     * The map and its markers, and the connection panel's states.
     */
    interface HotspotsView extends BaseView<HotspotsPresenter> {
        void showServerError();

        void showMap();

        void showMarkers(List<HotspotsPresenterImpl.Coords> coords);

        void showNotConnected();

        void connectionInfoUp();

        void connectionInfoDown();

        void hideConnInfo();

        void showConnInfo();

        void showMaxSpeed();

        void showSlowSpeed();

        void showProgress();

        void hideProgress();
    }

    /**
     * Answers the map, the smile and the double-speed button.
     */
    interface HotspotsPresenter extends BasePresenter {
        void stop();

        void onMapLoaded(double lat, double lng);

        /**
         * Returns the panel's new state: true when it is now up.
         */
        boolean onSmileClicked(boolean panelIsUp);

        void onDoubleSpeedClicked();
    }
}
