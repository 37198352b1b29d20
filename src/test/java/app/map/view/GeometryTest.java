/*
 * Exercises the geometry helpers: point-in-polygon tests on a four-corner PolygonArea, turning
 * that polygon into a closed polyline, segment intersection on screen points, and building a
 * RoadElement from a Link parsed out of JSON. The polygon is a final field, so each test gets a
 * fresh instance, and the road element is unwrapped through Searches.impl to read its builder's
 * getters.
 */
package app.map.view;

import android.graphics.PointF;

import com.google.gson.Gson;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.RoadElement;
import com.here.android.mpa.common.RoadElement.Attribute;
import com.here.android.mpa.internal.restrouting.Link;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.EnumSet;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class GeometryTest {
    private static GeoCoordinate at(double lat, double lon) {
        return new GeoCoordinate(lat, lon);
    }

    /**
     * Corners go in order around the quadrilateral; its top edge slants from (38.720, -9.145) down
     * to (38.718, -9.130), which is why a point inside the bounding box can still be outside.
     */
    private final PolygonArea baixa = new PolygonArea(List.of(
            at(38.705, -9.150), at(38.720, -9.145), at(38.718, -9.130), at(38.705, -9.132)));

    @Test
    public void pointInsideOutsideAndOnTheEdgeOfAPolygon() throws Exception {
        assertTrue(baixa.contains(at(38.712, -9.140)));
        assertFalse(baixa.contains(at(38.700, -9.140)));
        // Inside the bounding box, past the slanted top edge.
        assertFalse(baixa.contains(at(38.719, -9.132)));
        // On the bottom edge the ray starts on that edge, which counts as a crossing, and leaves through the right
        // one: two crossings, outside.
        assertFalse(baixa.contains(at(38.705, -9.140)));

        // The polyline repeats the first corner at the end to close the ring, giving five points,
        // while the polygon itself still reports four.
        List<GeoCoordinate> ring = Searches.field(PolygonArea.toPolyline(baixa), "points");
        assertEquals(5, ring.size());
        assertEquals(ring.get(0), ring.get(4));
        assertEquals(4, baixa.getPointCount());
    }

    @Test
    public void segmentsMeetWithinBothEndsOnly() {
        // The diagonals of the square from (0,0) to (2,2) cross at (1,1).
        assertEquals(1f, GeometryUtils.segmentIntersection(new PointF(0, 0),
                new PointF(2, 2), new PointF(0, 2), new PointF(2, 0)).x, 0);
        // The line through (0,0) and (1,1) would meet x + y = 3 at (1.5, 1.5), past the first
        // segment's end, so null; the next pair is parallel and never meets.
        assertNull(GeometryUtils.segmentIntersection(new PointF(0, 0),
                new PointF(1, 1), new PointF(0, 3), new PointF(3, 0)));
        assertNull(GeometryUtils.segmentIntersection(new PointF(0, 0),
                new PointF(1, 1), new PointF(0, 1), new PointF(1, 2)));
        // A polygon built with no points has a bounding box that does not contain (1,1).
        assertFalse(new PolygonArea().getBoundingBox().contains(at(1, 1)));
    }

    @Test
    public void roadElementTakesAttributesShapeAndTimeFromALink() throws Exception {
        Link link = new Gson().fromJson("{\"a\":{\"a\":3},\"b\":[\"tunnel\",\"tollroad\",\"HOVLane\",\"hovlane\","
                + "\"unpaved\",\"dirtRoad\"],\"c\":12.5,\"e\":20.0,\"f\":10.7,\"g\":\"Avenida da Liberdade\","
                + "\"h\":\"N6\",\"i\":[38.72,-9.146,38.716,-9.142,5.0],\"j\":180.4}", Link.class);
        // Searches.impl, given the builder class and the name "elementFactory", yields the
        // RoadElementBuilder behind the element so its getters can be checked directly.
        RoadElement element = RoadElementBuilder.create(link, 1000, 70);
        RoadElementBuilder road = Searches.impl(RoadElementBuilder.class, "elementFactory", element);

        // Six attribute strings collapse to four values; both spellings of the carpool lane give a
        // single CARPOOL.
        assertEquals(EnumSet.of(Attribute.TUNNEL, Attribute.TOLLROAD, Attribute.CARPOOL, Attribute.DIRT_ROAD),
                road.getAttributes());
        assertEquals(List.of(at(38.72, -9.146), at(38.716, -9.142)), road.getShape());
        assertEquals(61000, road.getDate().getTime());
        assertEquals("Avenida da Liberdade", road.getName());
        assertEquals("N6", road.getCode());
        assertEquals(180.4f, road.getLength(), 0);
        assertEquals(3, road.getSpeedCategory());
        assertEquals(12.5, road.getAltitude(), 0);
        assertEquals(RoadElement.FormOfWay.UNDEFINED, road.getFormOfWay());
        assertEquals(RoadElement.PluralType.NONE, road.getPluralType());
        // Two builds from the same link compare equal, so equality goes by content rather than by
        // identity.
        assertEquals(road, Searches.impl(RoadElementBuilder.class, "elementFactory",
                RoadElementBuilder.create(link, 1000, 70)));
    }
}
