/*
 * Converts WGS84 latitude and longitude into an MGRS string at 1 m resolution. Between 80°S and
 * just below 84°N it projects onto UTM with a Krüger series, then takes zone, band, 100 km column
 * and row letters, and 5-digit easting and northing. Outside that range it delegates to `polar`
 * for UPS. `atanh` and `asinh` are local helpers for the projection formulas.
 */
package eu.jaldeza.security.sensor.location;

import java.util.Locale;

/**
 * Minimal WGS84 MGRS formatter with 1-meter precision, using UTM between 80S and 84N
 * and the UPS polar grid outside that range.
 */
public final class Mgrs {
    private static final double SEMI_MAJOR_AXIS = 6_378_137.0;
    private static final double FLATTENING = 0.0033528106647474805;
    private static final double ECCENTRICITY_SQUARED = 0.0066943799901413165;
    private static final String BANDS = "CDEFGHJKLMNPQRSTUVWX";
    private static final String ROWS = "ABCDEFGHJKLMNPQRSTUV";
    private static final String[] COLUMNS = {
        "ABCDEFGH", "JKLMNPQR", "STUVWXYZ"
    };
    private static final String POLAR_ROWS = "ABCDEFGHJKLMNPQRSTUVWXYZ";
    private static final String[] POLAR_COLUMNS = {
        "JKLPQRSTUXYZ", "ABCFGHJKLPQR", "RSTUXYZ", "ABCFGHJ"
    };

    private Mgrs() {}

    public static String from(double latitude, double longitude) {
        if (!Double.isFinite(latitude) || !Double.isFinite(longitude)
                || Math.abs(latitude) > 90 || Math.abs(longitude) > 180) {
            throw new IllegalArgumentException("Invalid WGS84 coordinates");
        }
        // Folds 180 onto -180 so the zone formula gives zone 1 and not 61.
        if (longitude == 180) longitude = -180;
        if (latitude < -80 || latitude >= 84) return polar(latitude, longitude);

        // For example, longitude 13.4 gives floor 13, then (13 + 180) / 6 + 1 = 33.
        int zone = ((int) Math.floor(longitude) + 180) / 6 + 1;
        // These apply the standard Norway and Svalbard zone exceptions.
        if (latitude >= 56 && latitude < 64
                && longitude >= 3 && longitude < 12) zone = 32;
        if (latitude >= 72 && longitude >= 0 && longitude < 42) {
            if (longitude < 9) zone = 31;
            else if (longitude < 21) zone = 33;
            else if (longitude < 33) zone = 35;
            else zone = 37;
        }

        double latitudeRadians = Math.toRadians(latitude);
        // The offset is the central meridian of the zone: 6 * 33 - 183 = 15° for zone 33.
        double deltaLongitude = Math.toRadians(longitude - (6 * zone - 183));
        double e = Math.sqrt(ECCENTRICITY_SQUARED);
        double tangent = Math.tan(latitudeRadians);
        double sine = Math.sin(latitudeRadians);
        // `sigma` and `tPrime` turn geodetic latitude into conformal latitude before the
        // transverse Mercator series.
        double sigma = Math.sinh(e * atanh(e * sine));
        double tPrime = tangent * Math.hypot(1, sigma) - sigma * Math.hypot(1,
                tangent);
        double xi = Math.atan2(tPrime, Math.cos(deltaLongitude));
        double eta = asinh(Math.sin(deltaLongitude)
                / Math.hypot(tPrime, Math.cos(deltaLongitude)));
        // Rectifying radius scaled by the UTM central scale factor 0.9996.
        double meridionalScale = 6_364_902.166165087;
        // Krueger series coefficients for WGS84.
        double[] alpha = {
            0.0008377318206303529,
            7.608527714248998e-07,
            1.1976380015605232e-09,
            2.4433761945220637e-12
        };
        double northingSum = xi;
        double eastingSum = eta;
        for (int order = 0; order < alpha.length; order++) {
            int factor = order + 1;
            northingSum += alpha[order]
                    * Math.sin(2 * factor * xi) * Math.cosh(2 * factor * eta);
            eastingSum += alpha[order]
                    * Math.cos(2 * factor * xi) * Math.sinh(2 * factor * eta);
        }
        // Adds the 500,000 m false easting, so easting stays positive west of the central
        // meridian.
        int easting = (int) Math.floor(eastingSum * meridionalScale + 500_000);
        int northing = (int) Math.floor((latitude < 0 ? 10_000_000 : 0)
                + meridionalScale * northingSum);
        // Clamps a southern value that would floor to 10,000,000 so it stays inside the southern
        // grid.
        if (latitude < 0) northing = Math.min(9_999_999, northing);

        int bandIndex = (int) Math.floor(latitude);
        // For latitude 52.5: floor 52, (52 + 80) / 8 = 16, which gives 'U'. Values of 80° and
        // above give 20, which is clamped to 19 ('X'), so the last band covers 72° to 84°.
        bandIndex = Math.min(19, (bandIndex + 80) / 8);
        char band = BANDS.charAt(bandIndex);
        int columnSet = (zone - 1) % 3;
        // For example, easting 391,000 gives index 2. In zone 33 the set is (33 - 1) % 3 = 2, so
        // the column is 'U'.
        int columnIndex = easting / 100000 - 1;
        char column = COLUMNS[columnSet].charAt(columnIndex);
        // Even zones shift the row letters by 5, so neighbouring zones do not repeat the same row
        // labels.
        int rowOffset = zone % 2 == 0 ? 5 : 0;
        int rowIndex = (northing / 100000 + rowOffset) % 20;
        char row = ROWS.charAt(rowIndex);
        return String.format(Locale.ROOT, "%02d%c%c%c%05d%05d",
                zone, band, column, row, easting % 100000, northing % 100000);
    }

    private static String polar(double latitude, double longitude) {
        // Only latitudes below -80 or at least 84 reach here, so the sign alone picks the pole.
        boolean north = latitude > 0;
        double absoluteLatitude = Math.abs(latitude);
        double latitudeRadians = Math.toRadians(absoluteLatitude);
        double meridianRadians = Math.toRadians(longitude);
        double e = Math.sqrt(ECCENTRICITY_SQUARED);
        // 12,679,736.356 m is twice the semi-major axis times the UPS scale factor 0.994.
        double t = Math.tan(Math.PI / 4 - latitudeRadians / 2) * 12_679_736.356
                * Math.exp(atanh(e * Math.sin(latitudeRadians)) * e);
        double rho = t / Math.sqrt(
                Math.pow(1 + e, 1 + e) * Math.pow(1 - e, 1 - e));
        int easting = (int) Math.floor(rho * Math.sin(meridianRadians) + 2_000_000);
        int northing = (int) Math.floor(
                (north ? -1 : 1) * rho * Math.cos(meridianRadians) + 2_000_000);
        // The index into "ABYZ" combines pole and side of the 2,000,000 m false origin: south-west
        // is A, south-east B, north-west Y, north-east Z.
        int set = (north ? 2 : 0) + (easting < 2_000_000 ? 0 : 1);
        int columnOffset = easting < 2_000_000 ? (north ? 13 : 8) : 20;
        int rowOffset = north ? 13 : 8;
        return String.format(Locale.ROOT, "%c%c%c%05d%05d",
                "ABYZ".charAt(set),
                POLAR_COLUMNS[set].charAt(easting / 100_000 - columnOffset),
                POLAR_ROWS.charAt(northing / 100_000 - rowOffset),
                easting % 100_000, northing % 100_000);
    }

    private static double atanh(double value) {
        // Computes ½·ln((1 + x) / (1 - x)) through log1p, which keeps precision for small x.
        return Math.log1p(2 * value / (1 - value)) / 2;
    }

    private static double asinh(double value) {
        // Computed on |x| and then re-signed, so negative inputs mirror positive ones exactly.
        return Math.copySign(Math.log(Math.abs(value)
                + Math.hypot(1, value)), value);
    }
}
