package it.upmap.upmap.ui.components;

/**
 * Told when the data it shows has changed, so that it rebuilds its view (ProfileMapsFragment
 * rebuilds the maps list).
 */
public interface DataUpdateListener {

    void onDataUpdated();
}
