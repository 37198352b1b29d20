/*
 * Holds a z-ordered list of map objects and a separate list of routes, and mirrors adds, removes
 * and clears onto a HERE map view whenever the inherited view reference still yields one. The
 * object list is re-sorted by z index after each insertion and z-index change, and it is locked on
 * itself for list work, while add, remove and clear also hold the group's own monitor. When built
 * with manageVisibility, the group pushes its visibility and z index onto members as they join.
 * Routes are tracked apart from objects so updateRouteWidths can restyle them when the map scale
 * changes.
 */
package app.map.view;

import com.here.android.mpa.mapping.MapContainer;
import com.here.android.mpa.mapping.MapMarker;
import com.here.android.mpa.mapping.MapObject;
import com.here.android.mpa.mapping.MapRoute;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MapObjectGroup extends MapObjectBase {

    /**
     * Members kept in ascending z-index order by ZIndexComparator; also the lock for list work.
     * getObjects hands out copies, never this list.
     */
    private ArrayList<MapObject> objects;
    /**
     * Routes whose widths follow the map scale; adding a route here does not put it on the map or
     * into the object list.
     */
    private ArrayList<MapRoute> routes;
    private boolean visible = true;
    /**
     * When true, members take the group's visible flag and z index as they join, and are hidden by
     * clear.
     */
    private boolean manageVisibility = false;
    private int zIndex;
    /**
     * Last scale seen by updateRouteWidths; it starts at 0, so the first call with a non-zero
     * scale computes the widths.
     */
    private int scale;
    /**
     * Cached widths for primary and secondary routes, refreshed only when the scale changes.
     */
    private int primaryWidth;
    private int secondaryWidth;

    public MapObjectGroup(boolean manageVisibility){
        this.manageVisibility = manageVisibility;
        this.objects = new ArrayList<>();
        this.routes = new ArrayList<>();
    }

    @Override
    public void setZIndex(int zIndex) {
        Checks.checkArgument(zIndex >= 0, "Z index should be >= 0.");

        // Setting an unchanged value does nothing; otherwise every member is given the same z
        // index before the list is re-sorted.
        if (this.zIndex != zIndex) {
            this.zIndex = zIndex;
            synchronized (this.objects) {
                for (MapObject item : this.objects) {
                    item.setZIndex(this.zIndex);
                }
                Collections.sort(this.objects, new MapObjectGroup.ZIndexComparator());
            }

        }
    }

    public synchronized boolean addObject(MapObject mapObject) {
        boolean success = false;
        if (mapObject != null) {
            // Containers are refused and return false.
            if (mapObject.getType() == MapObject.Type.CONTAINER) {
                return false;
            }
            synchronized (objects) {

                // Duplicates return false and leave the list unchanged; Collections.sort is
                // stable, so insertion order only matters among equal z indices.
                if (!objects.contains(mapObject)) {
                    success = objects.add(mapObject);
                    Collections.sort(objects, new MapObjectGroup.ZIndexComparator());

                    // The object joins the list even with no attached view; it is just not pushed
                    // to the map, and success still reports true.
                    final HereMapView mapView = mapViewRef.get();
                    if (mapView != null) {
                        mapView.addObject(mapObject);
                        if (manageVisibility) {
                            mapObject.setVisible(visible);
                            mapObject.setZIndex(zIndex);
                        }

                    }
                }
            }

        }
        return success;
    }

    boolean insertObject(MapObject mapObject) {
        return addObject(mapObject);
    }

    public synchronized boolean removeObject(MapObject mapObject) {

        if (mapObject == null) {
            return false;
        }

        synchronized (objects) {
            if (objects.contains(mapObject)) {
                objects.remove(mapObject);

                if (manageVisibility) {
                    mapObject.setVisible(visible);
                }

                final HereMapView mapView = mapViewRef.get();
                if (mapView != null) {
                    mapView.removeObject(mapObject);
                }

            }
        }
        // Returns true whenever the object is absent afterwards, including when it was never in
        // the group.
        return !objects.contains(mapObject);
    }

    @Override
    public boolean equals(final Object object) {

        if (this == object) {
            return true;
        }
        if (object == null) {
            return false;
        }

        // Exact-class comparison, so a subclass instance never equals a MapObjectGroup.
        if (MapObjectGroup.class != object.getClass()) {
            return false;
        }

        // Equality covers only the member list, the view reference and the visible flag; z index,
        // routes and manageVisibility are ignored, and hashCode below uses the same three fields.
        final MapObjectGroup other = (MapObjectGroup) object;

        if (objects == null) {
            if (other.objects != null) {
                return false;
            }
        } else if (!objects.equals(other.objects)) {
            return false;
        }

        if (mapViewRef == null) {
            if (other.mapViewRef != null) {
                return false;
            }
        } else if (!mapViewRef.equals(other.mapViewRef)) {
            return false;
        }

        if (visible != other.visible) {
            return false;
        }
        return true;
    }

    @Override
    public int getZIndex() {
        return zIndex;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public int hashCode() {
        int result = 1;
        result = 31 * result + ((objects == null) ? 0 : objects.hashCode());
        result = 31 * result + ((mapViewRef == null) ? 0 : mapViewRef.hashCode());
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
        result = 31 * result + ((visible) ? 1231 : 1237);
        return result;
    }

    /**
     * Orders members by ascending z index through subtraction, e.g. indices 2 and 5 give 2 - 5 =
     * -3, so the first sorts before the second.
     */
    private static class ZIndexComparator implements Comparator<MapObject>, Serializable {
        /**
         * @param objectOne The first map object to be compared.
         * @param objectTwo The second map object to be compared.
         * @return negative integer, zero, or a positive integer as left hand map object is less than, equal to, or greater than the second.
         */
        @Override
        public int compare(final MapObject objectOne, final MapObject objectTwo) {
            if (objectOne.getZIndex() != objectTwo.getZIndex()) {
                return objectOne.getZIndex() - objectTwo.getZIndex();
            } else {
                return objectOne.getZIndex() - objectTwo.getZIndex();
            }
        }

    }

    @Override
    void sortObjects() {
        synchronized (this.objects) {
            Collections.sort(this.objects, new ZIndexComparator());
        }
    }

    /**
     * The snapshot is copied under the list lock, so callers can iterate or modify it without
     * touching the group.
     */
    public List<MapObject> getObjects() {
        synchronized (objects) {
            return new ArrayList<>(objects);
        }

    }

    void hideBubbles() {
        hideAnyInfoBubble(this);
    }

    public synchronized boolean clear() {
        synchronized (objects) {
            // An empty group is left alone; otherwise an open info bubble is closed first, members
            // are hidden if managed, removed from the view as one batch, and then dropped from the
            // list.
            if (!objects.isEmpty()) {
                hideBubbles();
                if (manageVisibility) {

                    for (MapObject object : objects)
                        object.setVisible(false);

                }
                final HereMapView mapView = mapViewRef.get();
                if (mapView != null) {
                    // A copy is passed because the list is cleared right after this call.
                    mapView.removeObjects(new ArrayList<>(objects));
                }
                this.objects.clear();
            }
        }

        return objects.isEmpty();
    }

    /**
     * Depth-first search that closes the first visible marker bubble it meets, descending into
     * container members through the group registered for them, and returns true as soon as one is
     * closed.
     */
    private static boolean hideAnyInfoBubble(MapObjectGroup group) {

        synchronized (group.objects) {
            for (MapObject item : group.objects) {
                if (item.getType() == MapObject.Type.MARKER) {
                    MapMarker marker = (MapMarker) item;
                    if (marker.isInfoBubbleVisible()) {
                        marker.hideInfoBubble();
                        return true;
                    }
                } else if (item.getType() == MapObject.Type.CONTAINER) {
                    if (hideAnyInfoBubble((MapObjectGroup) MapObjectBase.getGroup((MapContainer) item))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Only a real change of the flag reaches the members, and it reaches all of them whether or
     * not manageVisibility is set.
     */
    public void setVisible(boolean visible) {
        if (visible != this.visible) {
            this.visible = visible;
            for (MapObject item : this.objects) {
                item.setVisible(visible);
            }
        }
    }


    void updateRouteWidths(int scale) {

        if (routes == null || routes.isEmpty())
            return;

        // A scale change forces every route to be resized; otherwise only routes whose handle asks
        // for an update are touched.
        boolean scaleDifference = false;
        if (this.scale != scale) {
            scaleDifference = true;
            this.scale = scale;
            int[] widths = RouteWidthCalculator.calculate(this.scale);
            primaryWidth = widths[0];
            secondaryWidth = widths[1];
        }
        int newWidth;
        RouteHandle handle;

        synchronized (routes) {

            for (MapRoute route : routes) {
                handle = RouteHandle.forRoute(route);
                if (scaleDifference || handle.needsUpdate()) {
                    // SECONDARY routes take widths[1] and all others widths[0], e.g. calculate
                    // returning {8, 4} gives 4 to secondary routes and 8 to the rest.
                    newWidth = route.getRenderType() == MapRoute.RenderType.SECONDARY ? secondaryWidth : primaryWidth;
                    handle.setWidth(newWidth);
                }
            }
        }

    }

    /**
     * Null and duplicate routes are ignored.
     */
    void addRoute(MapRoute route) {
        synchronized (routes) {
            if (route != null && !this.routes.contains(route)) {
                this.routes.add(route);
            }
        }
    }

    void removeRoute(MapRoute route) {
        synchronized (routes) {
            if (route != null && this.routes.contains(route)) {
                this.routes.remove(route);
            }
        }
    }


}
