/*
 * Plain result record for a suggested place; toString needs a non-null PoiTitle, since
 * StringBuilder throws on null.
 */
package pt.dravalor.transporlis2;

public class AutoSuggestPlaces {

    public String PoiCategory;
    public String PoiTitle;
    public double PoiLon1;
    public double PoiLat1;
    public String PoiVicinity;
    public double PoiDistance;


    @Override
    public String toString() {
        return new StringBuilder(PoiTitle).toString();
    }

}
