// Stand-in for the Google Maps Android API's LatLngBounds: a latitude/longitude rectangle, which
// may cross the 180th meridian.
package com.google.android.gms.maps.model;

/**
 * Unlike the library's LatLngBounds, this stub has no contains, including, getCenter, equals or
 * hashCode, so bounds compare by identity.
 */
public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        if (northeast.latitude < southwest.latitude) {
            throw new IllegalArgumentException("southern latitude exceeds northern latitude ("
                    + southwest.latitude + " > " + northeast.latitude + ")");
        }
        this.southwest = southwest;
        this.northeast = northeast;
    }

    @Override
    public String toString() {
        return "LatLngBounds{southwest=" + southwest + ", northeast=" + northeast + "}";
    }

    public static final class Builder {
        private double southLatitude = Double.POSITIVE_INFINITY;
        private double northLatitude = Double.NEGATIVE_INFINITY;
        private double westLongitude = Double.NaN;
        private double eastLongitude = Double.NaN;

        public Builder() {
        }

        /**
         * Grows the bounds to hold the point, across the 180th meridian when that side is
         * the shorter way round.
         */
        public Builder include(LatLng point) {
            southLatitude = Math.min(southLatitude, point.latitude);
            northLatitude = Math.max(northLatitude, point.latitude);
            double longitude = point.longitude;
            if (Double.isNaN(westLongitude)) {
                westLongitude = longitude;
                eastLongitude = longitude;
            } else if (!containsLongitude(longitude)) {
                double degreesWest = (westLongitude - longitude + 360.0) % 360.0;
                double degreesEast = (longitude - eastLongitude + 360.0) % 360.0;
                if (degreesWest < degreesEast) {
                    westLongitude = longitude;
                } else {
                    eastLongitude = longitude;
                }
            }
            return this;
        }

        private boolean containsLongitude(double longitude) {
            if (westLongitude <= eastLongitude) {
                return westLongitude <= longitude && longitude <= eastLongitude;
            }
            return westLongitude <= longitude || longitude <= eastLongitude;
        }

        public LatLngBounds build() {
            if (Double.isNaN(westLongitude)) {
                throw new IllegalStateException("no included points");
            }
            return new LatLngBounds(new LatLng(southLatitude, westLongitude), new LatLng(northLatitude, eastLongitude));
        }
    }
}
