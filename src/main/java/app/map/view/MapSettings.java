/*
 * Keeps string settings in a Hashtable that is loaded from and saved to an ObjectStore archive. It
 * fills defaults for map scheme and languages, and derives a geopolitical view country from SIM
 * mobile country codes or else the locale. Either getInstance overload creates the single instance
 * lazily, and whichever runs first picks the constructor; only the Context one loads and saves the
 * archive. getTileUrl returns URL templates whose uppercase tokens include names matching the
 * setting keys kept here.
 */
package app.map.view;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.SparseArray;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

public class MapSettings extends SettingsBase {

	private static volatile MapSettings instance;
	// Mobile country code that takes precedence over the SIM ones, -1 if unset
	private static int forcedMcc = -1;
	/**
	 * Hashtable synchronizes each single get or put, but not sequences of them.
	 */
	private Hashtable<String, String> settings;

    private WeakListenerList<SettingsListener> listeners;
    
    private ObjectStore archive;

	private Context context;

    private MapSettings(Context context) {
        // Created first, because initSettings saves through it.
        this.archive = new ObjectStore(context);
    	listeners = new WeakListenerList<SettingsListener>();
    	
    	// The loaded object is cast unchecked; when load gives null, an empty table is used and
    	// initSettings fills the defaults.
    	settings = (Hashtable<String, String>)this.archive.load("SettingsManager.archive");
	    if (settings == null) {
    		settings = new Hashtable<String, String>();
	    }
	    
	    // Must be set before initSettings, which reaches the telephony services through this
	    // context. Keeping the application context stops the singleton from holding on to a
	    // shorter-lived one.
	    this.context = context.getApplicationContext();
		initSettings();
	}

	public static final String getTileUrl(String scheme, int pixelRatio) {
		// Exact string matches only: "satellite.day" takes the aerial host, while "normal.day" or
		// "satellite.night" takes the base host. A null scheme throws NullPointerException.
		if (scheme.compareTo("hybrid.day") == 0 || scheme.compareTo("satellite.day") == 0 || scheme.compareTo("terrain.day") == 0) {
			return MapSettings.aerialTileUrl(pixelRatio);
		} else {
			return MapSettings.baseTileUrl(pixelRatio);
		}
	}

	private static final String baseTileUrl(int pr) {
		// The pixel ratio becomes its own path segment, so 2 gives ".../ROW/2/png8"; every other
		// uppercase token stays literal text in the returned string.
		return tileHost("base") + "/maptile/2.1/maptile/newest/MAP-SCHEME/ZOOM/COL/ROW/" + Integer.toString(pr) + "/png8"
				+ "?app_id=HERE-APP-ID&app_code=HERE-APP-TOKEN"
				+ "&lg=PRIMARY-LANGUAGE"
				+ "&lg2=SECONDARY-LANGUAGE"
				+ "&pview=GEPOPLITICAL-VIEW";
	}

	private void initSettings() {
		// putDefaultSetting keeps any non-blank archived value, so a stored "hybrid.day" survives
		// and only a missing or blank scheme becomes "normal.day".
		putDefaultSetting("MAP-SCHEME", "normal.day");

		putDefaultSetting("PRIMARY-LANGUAGE", "eng");
		putDefaultSetting("SECONDARY-LANGUAGE", "def");
		// Recomputed on every construction, so a SIM or locale change since the last save replaces
		// the stored view.
		updateGeoPoliticalView();

		if (archive != null) {
			// Saves once after all defaults and the view are in place. With the no-argument
			// constructor, archive is null and nothing is saved.
			archive.saveLater(settings, "SettingsManager.archive");
		}
	}

	private void updateGeoPoliticalView() {
		// Removed first so a view loaded from the archive does not survive when the country is now
		// unknown or has no geopolitical view.
		settings.remove("GEPOPLITICAL-VIEW");
		List<Integer> mccs = new ArrayList<>();
		collectMccs(mccs);
		String countryCode = null;

		// The locale country is used only when no SIM code was found. If getISO3Country throws,
		// countryCode stays null and no view is set.
		if (mccs.isEmpty()) {
			try {
				countryCode = LocaleUtils.getLocale().getISO3Country();
			} catch (Exception e) {
				Logger.info(
						MapSettings.class.getName(),
						"Unable to get country code from locale " + e.getLocalizedMessage());
			}
		} else {
			// Only the first code counts: a forced code if one is set, otherwise the smallest SIM
			// code, because addSimOperators keeps the list sorted.
			countryCode = countryFromMcc(mccs.get(0));
		}

		// Only listed countries get a view: MCC 404 maps to "IND", which is listed, while 262 maps
		// to "DEU", which is not, leaving the key absent.
		if (countryCode != null && !countryCode.isEmpty() && geoPoliticalViewCountries().contains(countryCode)) {
			putSetting("GEPOPLITICAL-VIEW", countryCode);
		}

	}

	// The tile host comes from the app.map.view.host property (e.g. http://127.0.0.1:8080) when set.
	private static String tileHost(String kind) {
		// The kind becomes the second label of the default host, so "base" and "aerial" reach
		// different hosts. Setting the app.map.view.host property replaces the whole host for both
		// kinds.
		return System.getProperty("app.map.view.host", "https://SERVER-NUMBER." + kind + ".maps.api.here.com");
	}

	private static final String aerialTileUrl(int pr) {
		return tileHost("aerial") + "/maptile/2.1/maptile/newest/MAP-SCHEME/ZOOM/COL/ROW/" + Integer.toString(pr) + "/png8"
				+ "?app_id=HERE-APP-ID&app_code=HERE-APP-TOKEN"
				+ "&lg=PRIMARY-LANGUAGE&lg2=SECONDARY-LANGUAGE&pview=GEPOPLITICAL-VIEW";
	}

	private MapSettings(){
		// Used by getInstance(). Unlike the Context constructor it neither loads nor saves the
		// archive, since archive stays null.
		settings = new Hashtable<String, String>();
		this.context = AppContext.get();
		listeners = new WeakListenerList<SettingsListener>();
		initSettings();
	}

	private void putDefaultSetting(String key, String value) {
		String setting = getSetting(key);
		// A value that trims to blank counts as missing, so "  " is replaced by the default while
		// any other text is kept.
		if (setting == null || setting.trim().equals("")) {
			settings.put(key, value);
		}
	}

	private Integer parseMcc(String strMcc) {
		int mcc = -1;

		if (strMcc != null && strMcc.length() >= 3) {
			// Only the first three characters are read, so "310260" gives 310. Integer.parseInt
			// throws NumberFormatException if they are not digits, and strings shorter than three
			// give null.
			mcc = Integer.parseInt(strMcc.substring(0, 3));
		} else {
			return null;
		}

		return mcc;
	}

	public static MapSettings getInstance(Context context) {
		// Double-checked locking: instance is volatile, so a thread that sees it non-null also
		// sees it fully constructed. Once the instance exists, the context argument is ignored.
		if (instance == null) {
	        synchronized (MapSettings.class) {
	        	if (instance == null) {
	        		instance = new MapSettings(context);
	        	}
	        }
		}
		return instance;
	}

	private List<Integer> addSimOperators(List<Integer> mccs) {
		try {
			Class<?> mSimTelephoneyManagerClass = Class.forName("android.telephony.MSimTelephonyManager");
			// Reads the service name from Context by reflection. A missing class, field or method
			// ends in the matching catch below, and the list is returned as it stands.
			String mSimTelephoneyStr = (String) Context.class.getDeclaredField("MSIM_TELEPHONY_SERVICE").get(context);

			Object mSimService = context.getSystemService(mSimTelephoneyStr);

			Method getSimOperator = mSimTelephoneyManagerClass.getDeclaredMethod("getSimOperator", int.class);
			for (int i = 0; i < 2; i++) {
				Integer mcc = parseMcc((String) getSimOperator.invoke(mSimService, i));
				if (mcc != null) {
					// binarySearch needs a sorted list, hence the sort after each insert; the
					// search also drops duplicates. Slots reporting "310260" then "234150" leave
					// [234, 310].
					if (Collections.binarySearch(mccs, mcc) < 0) {
						mccs.add(mcc);
						Collections.sort(mccs);
					}
				}
			}

		} catch (ClassNotFoundException e) {
			Logger.info(getClass().getName(), "Couldn't find the MSimTelephonyManager class on this device");
		} catch (NoSuchFieldException e) {
			Logger.error(getClass().getName(), "Couldn't find the MSIM_TELEPHONY_SERVICE field from Context: " + e.getLocalizedMessage());
		} catch (NoSuchMethodException e) {
			Logger.error(getClass().getName(), "Couldn't find the getSimOperator method: " + e.getLocalizedMessage());
		} catch (InvocationTargetException e) {
			Logger.error(getClass().getName(), "Failed to invoke the getSimOperator method: " + e.getLocalizedMessage());
		} catch (Throwable t) {
			// Catches everything else, including NumberFormatException from parseMcc; codes added
			// before the failure stay in the list.
			Logger.error(getClass().getName(), "Failed to invoke the getSimOperator method for unknown reason: " + t.getLocalizedMessage());
		}
		return mccs;
	}

	public static final MapSettings getInstance() {
		if (instance == null) {
	        synchronized (MapSettings.class) {
	        	if (instance == null) {
	        		instance = new MapSettings();
	        	}
	        }
		}
		return instance;
	}

	/**
	 * Gets a setting.
	 * 
	 * @param setting Name of the setting to be retrieved
	 * @return A string value of the setting, or null if not found.
	 */
	public String getSetting(String setting) {
		// A null table gives "" rather than null, and a null name throws NullPointerException from
		// trim.
		if (settings == null)
			return "";
		else
			return settings.get(setting.trim());
	}

	/**
	 * Sets a setting.
	 * 
	 * @param setting Name of the setting to set
	 * @param value Value of the setting
	 */
	public void putSetting(String setting, String value) {
		// Hashtable rejects null, so a null value throws NullPointerException. Each change
		// schedules a save of the whole table; when archive is null the change lives only in
		// memory.
		settings.put(setting, value);
		if (archive != null) {
			archive.saveLater(settings, "SettingsManager.archive");
		}
	}

    /**
     * Add listener for settings change.
     * 
     * @param listener A settings listener
     */
    public void addListener(SettingsListener listener) {
    	if (listener != null) {
    		// Held through a WeakReference, which does not keep the listener reachable, so the
    		// caller must keep its own reference. A null listener is ignored.
    		listeners.add(new WeakReference<SettingsListener>(listener));
    	}
    }

	private void collectMccs(List<Integer> mccs) {
		addSimOperators(mccs);

		// The single-SIM TelephonyManager is asked only when the reflective dual-SIM lookup found
		// nothing.
		if (mccs.isEmpty()) {
			TelephonyManager tmanager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			Integer mcc = parseMcc(tmanager.getSimOperator());
			if (mcc != null) {
				mccs.add(mcc);
			}
		}

		if (forcedMcc != -1) {
			// Inserted at index 0 so updateGeoPoliticalView picks it over every SIM code. The list
			// may hold it twice if a SIM reports the same code.
			mccs.add(0, forcedMcc);
		}
	}

	private String countryFromMcc(Integer mcc) {
		// Rebuilt on every call; a code absent from the table returns null, and then no
		// geopolitical view is set.
		SparseArray<String> mccMap = new SparseArray<String>();
		mccMap.put(202, "GRC");
		mccMap.put(204, "NLD");
		mccMap.put(206, "BEL");
		mccMap.put(208, "FRA");
		mccMap.put(212, "MCO");
		mccMap.put(213, "AND");
		mccMap.put(214, "ESP");
		mccMap.put(216, "HUN");
		mccMap.put(218, "BIH");
		mccMap.put(219, "HRV");
		mccMap.put(220, "SRB");
		mccMap.put(222, "ITA");
		mccMap.put(225, "VAT");
		mccMap.put(226, "ROU");
		mccMap.put(228, "CHE");
		mccMap.put(230, "CZE");
		mccMap.put(231, "SVK");
		mccMap.put(232, "AUT");
		mccMap.put(234, "GBR");
		mccMap.put(235, "GBR");
		mccMap.put(238, "DNK");
		mccMap.put(240, "SWE");
		mccMap.put(242, "NOR");
		mccMap.put(244, "FIN");
		mccMap.put(246, "LTU");
		mccMap.put(247, "LVA");
		mccMap.put(248, "EST");
		mccMap.put(250, "RUS");
		mccMap.put(255, "UKR");
		mccMap.put(257, "BLR");
		mccMap.put(259, "MDA");
		mccMap.put(260, "POL");
		mccMap.put(262, "DEU");
		mccMap.put(266, "GIB");
		mccMap.put(268, "PRT");
		mccMap.put(270, "LUX");
		mccMap.put(272, "IRL");
		mccMap.put(274, "ISL");
		mccMap.put(276, "ALB");
		mccMap.put(278, "MLT");
		mccMap.put(280, "CYP");
		mccMap.put(282, "GEO");
		mccMap.put(283, "ARM");
		mccMap.put(284, "BGR");
		mccMap.put(286, "TUR");
		mccMap.put(288, "FRO");
		mccMap.put(290, "GRL");
		mccMap.put(292, "SMR");
		mccMap.put(293, "SVN");
		mccMap.put(294, "MKD");
		mccMap.put(295, "LIE");
		mccMap.put(302, "CAN");
		mccMap.put(308, "SPM");
		mccMap.put(310, "USA");
		mccMap.put(311, "USA");
		mccMap.put(312, "USA");
		mccMap.put(313, "USA");
		mccMap.put(314, "USA");
		mccMap.put(315, "USA");
		mccMap.put(316, "USA");
		mccMap.put(330, "PRI");
		mccMap.put(332, "VIR");
		mccMap.put(334, "MEX");
		mccMap.put(338, "JAM");
		mccMap.put(340, "GLP");
		mccMap.put(340, "MTQ");
		mccMap.put(342, "BRB");
		mccMap.put(344, "ATG");
		mccMap.put(346, "CYM");
		mccMap.put(348, "VGB");
		mccMap.put(350, "BMU");
		mccMap.put(352, "GRD");
		mccMap.put(354, "MSR");
		mccMap.put(356, "KNA");
		mccMap.put(358, "LCA");
		mccMap.put(360, "VCT");
		mccMap.put(363, "ABW");
		mccMap.put(364, "BHS");
		mccMap.put(365, "AIA");
		mccMap.put(366, "DMA");
		mccMap.put(368, "CUB");
		mccMap.put(370, "DOM");
		mccMap.put(372, "HTI");
		mccMap.put(374, "TTO");
		mccMap.put(376, "TCA");
		mccMap.put(400, "AZE");
		mccMap.put(401, "KAZ");
		mccMap.put(402, "BTN");
		mccMap.put(404, "IND");
		mccMap.put(405, "IND");
		mccMap.put(410, "PAK");
		mccMap.put(412, "AFG");
		mccMap.put(413, "LKA");
		mccMap.put(414, "MMR");
		mccMap.put(415, "LBN");
		mccMap.put(416, "JOR");
		mccMap.put(417, "SYR");
		mccMap.put(418, "IRQ");
		mccMap.put(419, "KWT");
		mccMap.put(420, "SAU");
		mccMap.put(421, "YEM");
		mccMap.put(422, "OMN");
		mccMap.put(424, "ARE");
		mccMap.put(425, "ISR");
		mccMap.put(426, "BHR");
		mccMap.put(427, "QAT");
		mccMap.put(428, "MNG");
		mccMap.put(429, "NPL");
		mccMap.put(430, "ARE");
		mccMap.put(431, "ARE");
		mccMap.put(432, "IRN");
		mccMap.put(434, "UZB");
		mccMap.put(436, "TJK");
		mccMap.put(437, "KGZ");
		mccMap.put(438, "TKM");
		mccMap.put(440, "JPN");
		mccMap.put(441, "JPN");
		mccMap.put(450, "KOR");
		mccMap.put(452, "VNM");
		mccMap.put(455, "MAC");
		mccMap.put(456, "KHM");
		mccMap.put(457, "LAO");
		mccMap.put(460, "CHN");
		mccMap.put(461, "CHN");
		mccMap.put(466, "TWN");
		mccMap.put(467, "PRK");
		mccMap.put(470, "BGD");
		mccMap.put(472, "MDV");
		mccMap.put(502, "MYS");
		mccMap.put(505, "AUS");
		mccMap.put(510, "IDN");
		mccMap.put(514, "TLS");
		mccMap.put(515, "PHL");
		mccMap.put(520, "THA");
		mccMap.put(525, "SGP");
		mccMap.put(528, "BRN");
		mccMap.put(530, "NZL");
		mccMap.put(534, "MNP");
		mccMap.put(535, "GUM");
		mccMap.put(536, "NRU");
		mccMap.put(537, "PNG");
		mccMap.put(539, "TON");
		mccMap.put(540, "SLB");
		mccMap.put(541, "VUT");
		mccMap.put(542, "FJI");
		mccMap.put(543, "WLF");
		mccMap.put(544, "ASM");
		mccMap.put(545, "KIR");
		mccMap.put(546, "NCL");
		mccMap.put(547, "PYF");
		mccMap.put(548, "COK");
		mccMap.put(549, "WSM");
		mccMap.put(550, "FSM");
		mccMap.put(551, "MHL");
		mccMap.put(552, "PLW");
		mccMap.put(602, "EGY");
		mccMap.put(603, "DZA");
		mccMap.put(604, "MAR");
		mccMap.put(605, "TUN");
		mccMap.put(606, "LBY");
		mccMap.put(607, "GMB");
		mccMap.put(608, "SEN");
		mccMap.put(609, "MRT");
		mccMap.put(610, "MLI");
		mccMap.put(611, "GIN");
		mccMap.put(612, "CIV");
		mccMap.put(613, "BFA");
		mccMap.put(614, "NER");
		mccMap.put(615, "TGO");
		mccMap.put(616, "BEN");
		mccMap.put(617, "MUS");
		mccMap.put(618, "LBR");
		mccMap.put(619, "SLE");
		mccMap.put(620, "GHA");
		mccMap.put(621, "NGA");
		mccMap.put(622, "TCD");
		mccMap.put(623, "CAF");
		mccMap.put(624, "CMR");
		mccMap.put(625, "CPV");
		mccMap.put(626, "STP");
		mccMap.put(627, "GNQ");
		mccMap.put(628, "GAB");
		mccMap.put(629, "COG");
		mccMap.put(630, "COD");
		mccMap.put(631, "AGO");
		mccMap.put(632, "GNB");
		mccMap.put(633, "SYC");
		mccMap.put(634, "SDN");
		mccMap.put(635, "RWA");
		mccMap.put(636, "ETH");
		mccMap.put(637, "SOM");
		mccMap.put(638, "DJI");
		mccMap.put(639, "KEN");
		mccMap.put(640, "TZA");
		mccMap.put(641, "UGA");
		mccMap.put(642, "BDI");
		mccMap.put(643, "MOZ");
		mccMap.put(645, "ZMB");
		mccMap.put(646, "MDG");
		mccMap.put(647, "REU");
		mccMap.put(648, "ZWE");
		mccMap.put(649, "NAM");
		mccMap.put(650, "MWI");
		mccMap.put(651, "LSO");
		mccMap.put(652, "BWA");
		mccMap.put(653, "SWZ");
		mccMap.put(654, "COM");
		mccMap.put(655, "ZAF");
		mccMap.put(657, "ERI");
		mccMap.put(702, "BLZ");
		mccMap.put(704, "GTM");
		mccMap.put(706, "SLV");
		mccMap.put(710, "NIC");
		mccMap.put(712, "CRI");
		mccMap.put(714, "PAN");
		mccMap.put(716, "PER");
		mccMap.put(722, "ARG");
		mccMap.put(724, "BRA");
		mccMap.put(730, "CHL");
		mccMap.put(732, "COL");
		mccMap.put(734, "VEN");
		mccMap.put(736, "BOL");
		mccMap.put(738, "GUY");
		mccMap.put(740, "ECU");
		mccMap.put(742, "GUF");
		mccMap.put(744, "PRY");
		mccMap.put(746, "SUR");
		mccMap.put(748, "URY");
		return mccMap.get(mcc);
	}

	private List<String> geoPoliticalViewCountries() {
		// The only countries for which a view is stored; any other country leaves the key absent.
		return Arrays.asList(
				"ARE", "ARG", "BHR", "EGY", "IND", "KWT", "MAR", "OMN", "PAK", "QAT", "RUS", "SAU", "TUR", "VNM");
	}
}
