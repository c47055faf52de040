/*
 * Stand-in for Google Play services' maps API (play-services-maps), which can't be had here:
 * a marker on a GoogleMap; it stays in the map's markers (GoogleMap.getMarkers) until removed.
 * getIcon is for runs.
 */
package com.google.android.gms.maps.model;

public final class Marker {

    /** Takes the marker off its map; set by the map that adds it. */
    public interface Owner {

        void remove(Marker marker);
    }

    private final Owner owner;
    private LatLng position;
    private final String title;
    private final String snippet;
    private final BitmapDescriptor icon;

    public Marker(Owner owner, MarkerOptions options) {
        this.owner = owner;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.icon = options.getIcon();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void remove() {
        owner.remove(this);
    }

    @Override
    public String toString() {
        return "Marker{" + position + ", title=" + title + "}";
    }
}
