/*
 * Stand-in for the Google Maps add-on's Overlay (com.google.android.maps), which is not shipped:
 * it draws nothing.
 */
package com.google.android.maps;

/**
 * Something shown over a MapView.
 */
public abstract class Overlay {
}
