/*
 * Contract for showing a map at given camera properties, computing camera properties that fit a
 * rectangle, and drawing overlay collections.
 */
package com.elbedor.android.lib.ui.interfaces;

import com.elbedor.android.maprenderergl.entities.CamProperties;
import com.elbedor.android.maprenderergl.entities.Overlay;

import java.util.Collection;

public interface OverlayDisplay {

    void displayMap(CamProperties camProperties);
    CamProperties getCamPropertiesForRectangle(double xmin, double ymin, double xmax, double ymax);
    void displayOverlays(Collection<Overlay> overlays, boolean updateMap);
}
