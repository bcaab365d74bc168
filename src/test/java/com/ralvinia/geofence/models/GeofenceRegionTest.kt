/*
 * Checks that GeofenceRegion.tryGetInstance accepts a valid region but returns null for a
 * whitespace or empty id, or a zero radius. It does this for both forms: the separate fields, and
 * the map made by generateMap. Equality with the region built directly shows that the map form
 * round-trips.
 */
package com.ralvinia.geofence.models

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GeofenceRegionTest {
    private val region = GeofenceRegion("home", 48.8584, 2.2945, 150f)

    @Test
    fun aBlankIdOrAZeroRadiusGivesNoRegion() {
        assertEquals(region, GeofenceRegion.tryGetInstance("home", 48.8584, 2.2945, 150f))
        assertNull(GeofenceRegion.tryGetInstance(" ", 48.8584, 2.2945, 150f))
        assertNull(GeofenceRegion.tryGetInstance("home", 48.8584, 2.2945, 0f))
        assertEquals(region, GeofenceRegion.tryGetInstance(region.generateMap()))
        assertNull(GeofenceRegion.tryGetInstance(region.copy(id = "").generateMap()))
        assertNull(GeofenceRegion.tryGetInstance(region.copy(radius = 0f).generateMap()))
    }
}
