/*
 * Builds a RoadElement from a routing Link by copying the link's name, code, length, speed
 * category, altitudes, shape and attribute tags into a plain value object and handing it to a
 * static converter. Before create is used, setFactories must store the converter in static fields
 * that every instance shares. The constructor does all the parsing: tag strings become Attribute
 * values through a fixed lookup table, a flat list of numbers becomes GeoCoordinate pairs, and the
 * link's timestamp is turned into an absolute Date. Lane count, form of way, plural type, hidden
 * and restricted are constants and do not depend on the link.
 */
package app.map.view;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.RoadElement;
import com.here.android.mpa.common.RoadElement.Attribute;
import com.here.android.mpa.common.RoadElement.FormOfWay;
import com.here.android.mpa.common.RoadElement.PluralType;
import com.here.android.mpa.internal.restrouting.Link;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;

public class RoadElementBuilder{

	private static Accessor<RoadElement, RoadElementBuilder> elementFactory;
	/**
	 * Both fields are static, so one setFactories call serves every later create; elementConverter
	 * stays null until then.
	 */
	private static Converter<RoadElement, RoadElementBuilder> elementConverter;

	static{
		// Runs once when this class is first loaded, before any builder is made or converted.
		ClassInitHelper.init(RoadElement.class);
	}

	/**
	 * The constructor replaces this null with the set from parseAttributes, which may be empty but
	 * is never null.
	 */
	private EnumSet<Attribute> attributes = null;
	/**
	 * Uses the same unit as the offset passed to create; the difference between the two is
	 * multiplied by 1000 to give milliseconds.
	 */
	private Double baseTimestamp;
	private float length;
	private String code;
	private Double altitude;
	private int speedCategory;
	private String name;
	private List<GeoCoordinate> shape;
	private Double endAltitude;
	private Date date;

	/**
	 * All fields are read from the link here and are not changed afterwards, so equals and
	 * hashCode give stable results for a built instance.
	 */
	private RoadElementBuilder(Link link, long base, long offset){
		attributes = parseAttributes(link);
		name = link.g();
		code = link.h();
		length = link.j().floatValue();
		speedCategory = link.a().a();
		altitude = link.c();
		shape = toCoordinates(link.i());
		endAltitude = link.e();
		baseTimestamp = link.f();
		// The absolute time is base plus the distance from the link's timestamp to offset, in
		// milliseconds. For example, base 1000, offset 10 and baseTimestamp 4.0 give 1000 + (10 −
		// 4) × 1000 = 7000. longValue drops any fraction of the timestamp before the subtraction.
		date = new Date(base + ((offset - baseTimestamp.longValue()) * 1000L));
	}

	/**
	 * Overwrites any earlier pair, so elements created afterwards use the newest converter.
	 */
	public static void setFactories(Accessor<RoadElement, RoadElementBuilder> elementFactory, Converter<RoadElement, RoadElementBuilder> elementConverter){
		RoadElementBuilder.elementFactory = elementFactory;
		RoadElementBuilder.elementConverter = elementConverter;
	}

	public int getSpeedCategory(){
		return speedCategory;
	}

	/**
	 * This method, getFormOfWay, getPluralType, isHidden and isRestricted each return a fixed
	 * value, whatever the link holds.
	 */
	public int getLaneCount(){
		return 0;
	}

	public FormOfWay getFormOfWay(){
		return FormOfWay.UNDEFINED;
	}

	public List<GeoCoordinate> getShape(){
		return shape;
	}

	public double getAltitude(){
		return altitude;
	}

	/**
	 * Compares every stored field, with null fields equal only to null. equals and hashCode read
	 * the same ten fields, which keeps them consistent for use in hash-based collections.
	 */
	@Override
	public boolean equals(Object obj){
		if (this == obj){
			return true;
		}

		if ((obj == null)|| (this.getClass() != obj.getClass())){
			return false;
		}

		final RoadElementBuilder e = (RoadElementBuilder) obj;
		if (attributes == null){
			if (e.attributes != null){
				return false;
			}
		} else if (!attributes.equals(e.attributes)){
			return false;
		}

		if (speedCategory != e.speedCategory){
			return false;
		}

		if (shape == null){
			if (e.shape != null){
				return false;
			}
		} else if (!shape.equals(e.shape)){
			return false;
		}

		if (altitude == null){
			if (e.altitude != null){
				return false;
			}
		} else if (!altitude.equals(e.altitude)){
			return false;
		}

		if (endAltitude == null){
			if (e.endAltitude != null){
				return false;
			}
		} else if (!endAltitude.equals(e.endAltitude)){
			return false;
		}

		if (baseTimestamp == null){
			if (e.baseTimestamp != null){
				return false;
			}
		} else if (!baseTimestamp.equals(e.baseTimestamp)){
			return false;
		}

		if (name == null){
			if (e.name != null){
				return false;
			}
		} else if (!name.equals(e.name)){
			return false;
		}

		if (code == null){
			if (e.code != null){
				return false;
			}
		} else if (!code.equals(e.code)){
			return false;
		}

		// Comparing bit patterns makes NaN equal to NaN and keeps 0.0f and -0.0f apart, matching
		// how hashCode folds in length.
		if (Float.floatToIntBits(length) != Float.floatToIntBits(e.length)){
			return false;
		}

		if (date == null){
			if (e.date != null){
				return false;
			}
		} else if (!date.equals(e.date)){
			return false;
		}

		return true;
	}

	public String getName(){
		return name;
	}

	/**
	 * Combines the same fields as equals, in the same order, each multiplied in with 31, with null
	 * fields counting as 0.
	 */
	@Override
	public int hashCode(){
		int r = 0;
		r = ((attributes == null) ? 0 : attributes.hashCode());
		// Unlike the later steps, 31 is added before the multiply here. With an attribute hash of
		// 0 and speed category 2, this gives (0 + 31) × 31 + 2 = 963.
		r = (r + 31) * 31 + speedCategory;
		r = r * 31 + ((shape == null) ? 0 : shape.hashCode());
		r = r * 31 + ((altitude == null) ? 0 : altitude.hashCode());
		r = r * 31 + ((endAltitude == null) ? 0 : endAltitude.hashCode());
		r = r * 31 + ((baseTimestamp == null) ? 0 : baseTimestamp.hashCode());
		r = r * 31 + ((name == null) ? 0 : name.hashCode());
		r = r * 31 + ((code == null) ? 0 : code.hashCode());
		r = r * 31 + Float.floatToIntBits(length);
		r = r * 31 + ((date == null) ? 0 : date.hashCode());
		return r;

	}

	public String getCode(){
		return code;
	}

	public float getLength(){
		return length;
	}

	public Date getDate(){
		// Returns a copy, so callers cannot change the stored date. The constructor always sets
		// date, so it is never null here.
		return new Date(date.getTime());
	}

	/**
	 * setFactories must have run first, because wrap calls elementConverter without a null check.
	 */
	public static RoadElement create(Link link, long base, long offset){
		RoadElementBuilder instance = new RoadElementBuilder(link, base, offset);
		return RoadElementBuilder.wrap(instance);
	}

	/**
	 * A null instance gives a null element. create always passes a new instance, so from there the
	 * converter is always called.
	 */
	private static RoadElement wrap(RoadElementBuilder instance){
		RoadElement element = null;
		if (instance != null){
			element = RoadElementBuilder.elementConverter.convert(instance);
		}
		return element;
	}

	public EnumSet<Attribute> getAttributes(){
		return attributes;
	}

	/**
	 * Unrecognised tags are skipped. Several tags can map to the same Attribute, and the EnumSet
	 * keeps that value only once, so the set can have fewer entries than the link has tags.
	 */
	private EnumSet<Attribute> parseAttributes(Link link){
		Attribute att = null;
		EnumSet<Attribute> e = EnumSet.noneOf(Attribute.class);
		for (String s : link.b()){
			att = attributeFromTag(s);

			if (att != null){
				e.add(att);
			}

		}
		return e;
	}

	public PluralType getPluralType(){
		return PluralType.NONE;
	}

	// The list holds latitude and longitude pairs one after the other.
	private List<GeoCoordinate> toCoordinates(List<Double> locationNotations){
		final List<GeoCoordinate> coords = new ArrayList<GeoCoordinate>();
		if (locationNotations != null){
			// i moves forward twice per pass, once in get(++i) and once in the loop header, so
			// each pass reads one pair. With an odd count, the last value has no partner and is
			// dropped: for 3 values, the pass at i = 0 reads indexes 0 and 1, then i becomes 2 and
			// the loop stops.
			for (int i = 0; i < locationNotations.size() - 1; i++){
				coords.add(new GeoCoordinate(locationNotations.get(i), locationNotations.get(++i)));
			}
		}

		return coords;
	}

	public boolean isHidden(){
		return false;
	}

	public boolean isRestricted(){
		return false;
	}

	/**
	 * Matching is exact and case-sensitive, through contentEquals. Several tags share a result:
	 * dirtRoad, fourWheelDrive and unpaved all give DIRT_ROAD, and park, scenic, stairs and
	 * station all give EXPLICATION. Any other string gives null, which parseAttributes skips.
	 */
	private static RoadElement.Attribute attributeFromTag(String tag){
		Attribute att;
		if (RoadAttributeTag.BOAT_FERRY.getTag().contentEquals(tag)){
			att = Attribute.FERRY;
		} else if (RoadAttributeTag.DIRT_ROAD.getTag().contentEquals(tag)){
			att = Attribute.DIRT_ROAD;
		} else if (RoadAttributeTag.FOUR_WHEEL_DRIVE.getTag().contentEquals(tag)){
			att = Attribute.DIRT_ROAD;
		} else if (RoadAttributeTag.GATED_AREA.getTag().contentEquals(tag)){
			att = Attribute.NO_THROUGH_TRAFFIC;
		} else if (RoadAttributeTag.HOV_LANE.getTag().contentEquals(tag)){
			att = Attribute.CARPOOL;
		} else if (RoadAttributeTag.MOTORWAY.getTag().contentEquals(tag)){
			att = Attribute.HIGHWAY;
		} else if (RoadAttributeTag.NO_THROUGH_ROAD.getTag().contentEquals(tag)){
			att = Attribute.NO_THROUGH_TRAFFIC;
		} else if (RoadAttributeTag.PARK.getTag().contentEquals(tag)){
			att = Attribute.EXPLICATION;
		} else if (RoadAttributeTag.PRIVATE_ROAD.getTag().contentEquals(tag)){
			att = Attribute.NO_THROUGH_TRAFFIC;
		} else if (RoadAttributeTag.RAIL_FERRY.getTag().contentEquals(tag)){
			att = Attribute.CAR_SHUTTLE_TRAIN;
		} else if (RoadAttributeTag.SCENIC.getTag().contentEquals(tag)){
			att = Attribute.EXPLICATION;
		} else if (RoadAttributeTag.STAIRS.getTag().contentEquals(tag)){
			att = Attribute.EXPLICATION;
		} else if (RoadAttributeTag.STATION.getTag().contentEquals(tag)){
			att = Attribute.EXPLICATION;
		} else if (RoadAttributeTag.TOLLROAD.getTag().contentEquals(tag)){
			att = Attribute.TOLLROAD;
		} else if (RoadAttributeTag.TUNNEL.getTag().contentEquals(tag)){
			att = Attribute.TUNNEL;
		} else if (RoadAttributeTag.UNPAVED.getTag().contentEquals(tag)){
			att = Attribute.DIRT_ROAD;
		} else if (RoadAttributeTag.BUILT_UP_AREA.getTag().contentEquals(tag)){
			att = Attribute.URBAN;
		} else{
			att = null;
		}
		return att;
	}

	/**
	 * Each constant pairs a name with the exact tag string that attributeFromTag compares against
	 * the link's tags.
	 */
	private enum RoadAttributeTag{

		PRIVATE_ROAD("privateRoad"),
		GATED_AREA("gatedArea"),
		NO_THROUGH_ROAD("noThroughRoad"),
		DIRT_ROAD("dirtRoad"),
		UNPAVED("unpaved"),
		FOUR_WHEEL_DRIVE("fourWheelDrive"),
		TUNNEL("tunnel"),
		BOAT_FERRY("boatFerry"),
		RAIL_FERRY("railFerry"),
		STAIRS("stairs"),
		TOLLROAD("tollroad"),
		PARK("park"),
		MOTORWAY("motorway"),
		STATION("station"),
		SCENIC("scenic"),
		HOV_LANE("HOVLane"),
		BUILT_UP_AREA("builtUpArea");

		private String tag;

		private RoadAttributeTag(String tag){
			this.tag = tag;
		}

		public String getTag(){
			return tag;
		}
	}

}
