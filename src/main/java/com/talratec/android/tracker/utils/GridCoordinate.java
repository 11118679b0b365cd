package com.talratec.android.tracker.utils;

import java.awt.geom.Point2D;

/**
 * A plane grid point (northing, easting in metres) of the given datum.
 */
public final class GridCoordinate extends FormattedGeoPoint {

    /**
     * LKS92: transverse Mercator on GRS80, central meridian 24 E, scale 0.9996, false easting
     * 500000 m and false northing -6000000 m.
     */
    public enum Datum {
        LKS92(new String[]{"+proj=tmerc", "+lat_0=0", "+lon_0=24", "+k=0.9996", "+x_0=500000",
                "+y_0=-6000000", "+ellps=GRS80", "+towgs84=0,0,0,0,0,0,0", "+units=m", "+no_defs"});

        private final String[] proj4;

        Datum(String[] proj4) {
            this.proj4 = proj4;
        }
    }

    private final Datum datum;

    public GridCoordinate(double north, double east) {
        super(CoordFormat.GRID);
        this.datum = Datum.LKS92;
        this.north = north;
        this.east = east;
    }

    /**
     * Projects a geographic point into the datum's grid.
     */
    public GridCoordinate(FormattedGeoPoint latLon, Datum datum) {
        super(CoordFormat.GRID);
        this.datum = datum;
        this.latitude = latLon.latitude;
        this.longitude = latLon.longitude;
        Point2D.Double dp = com.jhlabs.map.proj.ProjectionFactory.fromPROJ4Specification(datum.proj4)
                .transform(new Point2D.Double(latLon.longitude, latLon.latitude), new Point2D.Double());
        this.north = dp.y;
        this.east = dp.x;
    }

    /**
     * The geographic position of this grid point; its north and east hold latitude and longitude.
     */
    public final FormattedGeoPoint toLatLon() {
        Point2D.Double dp = com.jhlabs.map.proj.ProjectionFactory.fromPROJ4Specification(this.datum.proj4)
                .inverseTransform(new Point2D.Double(this.east, this.north), new Point2D.Double());
        return new FormattedGeoPoint(dp.y, dp.x, CoordFormat.DMS);
    }
}
