/*
 * Customises how the clustering library draws Coords points on the map: groups get a tinted
 * background badge showing their item count, lone items get a pin, and only groups of two or more
 * count as clusters. The library calls these hooks before each marker is added, so each method
 * only sets the icon on the MarkerOptions it is handed.
 */
package com.jalvezo.freeluna.utils

import android.content.Context
import android.graphics.PorterDuff
import android.support.v4.content.ContextCompat
import android.support.v4.content.res.ResourcesCompat

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.view.DefaultClusterRenderer
import com.google.maps.android.ui.IconGenerator
import com.jalvezo.freeluna.R
import com.jalvezo.freeluna.main.hotspots.HotspotsPresenterImpl.Coords

class MarkerRenderer(
        val context: Context,
        map: GoogleMap,
        clusterManager: ClusterManager<Coords>) :
            DefaultClusterRenderer<Coords>(context, map, clusterManager) {

  override fun onBeforeClusterRendered(cluster: Cluster<Coords>?, markerOptions: MarkerOptions?) {
    val background = ResourcesCompat.getDrawable(context.resources, R.drawable.spot_2, null)

    // SRC_ATOP keeps the drawable's shape and paints its visible pixels in the tint colour.
    background?.setColorFilter(ContextCompat.getColor(context, R.color.dark_sky_blue), PorterDuff.Mode.SRC_ATOP)

    val iconFactory = IconGenerator(context)
    iconFactory.setTextAppearance(R.style.MontBold14fff)
    iconFactory.setBackground(background)

    val iconBitmap = iconFactory.makeIcon(cluster?.size.toString())
    markerOptions?.icon(BitmapDescriptorFactory.fromBitmap(iconBitmap))
  }

  override fun onBeforeClusterItemRendered(item: Coords?, markerOptions: MarkerOptions?) {
    val icon = BitmapDescriptorFactory.fromResource(R.drawable.pin)
    markerOptions?.icon(icon)
  }

  override fun shouldRenderAsCluster(cluster: Cluster<Coords>?): Boolean {
    // A cluster holding exactly one item is drawn as that item's single pin.
    return (cluster?.size as Int) > 1
  }

}
