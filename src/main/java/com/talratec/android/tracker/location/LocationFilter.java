/*
 * Keeps a running position and its variance; the first fix is taken as-is, and each later fix is
 * blended in by a gain that grows with time elapsed and speed.
 */
package com.talratec.android.tracker.location;

// Smooths position fixes, weighting each new fix by its accuracy against the variance grown since the last one.
final class LocationFilter
{

    private final float baseAccuracy = 1.0F;
    private float variance;
    private double latitude;
    private double longitude;
    private long timestamp;
    private float speed;
    public int state;

    public LocationFilter()
    {
        speed = 3F;
        // A negative variance marks the state before any fix, which sends the first update call
        // down the branch that copies the fix directly.
        variance = -1F;
        state = 0;
    }

    public final double getLatitude()
    {
        return latitude;
    }

    public final double getLongitude()
    {
        return longitude;
    }

    public final void update(double lat, double lng, float accuracy, long time, float spd)
    {
        speed = spd;
        // Clamping to 1 keeps accuracy squared at least 1, so the gain's denominator is always
        // positive.
        if(accuracy < 1.0F)
            accuracy = 1.0F;
        if(variance < 0.0F)
        {
            timestamp = time;
            latitude = lat;
            longitude = lng;
            variance = accuracy * accuracy;
        } else
        {
            long l = time - timestamp;
            // When time does not advance, variance does not grow and the stored timestamp is kept.
            if(l > 0L)
            {
                // Elapsed milliseconds times speed squared, divided by 1000: with variance 4, 1000
                // ms and speed 2, variance becomes 8.
                variance = variance + ((float)l * spd * spd) / 1000F;
                timestamp = time;
            }
            // Continuing the example with accuracy 2, gain is 8/12, about 0.67, so the position
            // moves two thirds toward the new fix and variance drops to about 2.67.
            float f = variance / (variance + accuracy * accuracy);
            latitude = latitude + (double)f * (lat - latitude);
            longitude = longitude + (double)f * (lng - longitude);
            variance = (1.0F - f) * variance;
        }
    }
}
