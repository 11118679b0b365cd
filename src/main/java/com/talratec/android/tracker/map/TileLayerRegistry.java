/*
 * Keeps a registry of 36 numbered entries, each pairing a layer id with one stored string, and
 * looks them up through short label strings. Every public method first turns the label into an id
 * with toLayerId and checks it with isValidId, then scans the vector for the first entry with that
 * id. The getters return that entry's string whole or cut a piece out of it: a path segment, the
 * scheme-host-first-segment base, the query string, or the fourth query parameter's value. setUrl
 * swaps in a new string for a label. Unknown labels give null from the getters and false from
 * setUrl.
 */
package com.talratec.android.tracker.map;

import java.util.Vector;

public final class TileLayerRegistry {


	/**
	 * These fields are public, static and not final, but the constructor copies their current
	 * values into entries, so reassigning one later leaves an existing registry unchanged.
	 */
	public static String swedishTopoUrl ="http://tiles.example/tiles/swetopo/v2016120111/{W}/{Z}/{Y}/{X}?ref=b2f0";
	public static String oldSwedishTopoName = "vanha maastokartta";
	public static String oldSwedishTopoId = "5c2e79e6-9d09-46a4-98ca-a8ec323900ba";
	public static String oldSwedishTopoUrl = "http://tiles.example/tiles/sweold/v2016120104/{W}/{Z}/{Y}/{X}?ref=b2f0";


	public static String cadastreInfoName = "Suomi, Kiinteist\u00c3\u00b6informaatio";
	public static String cadastreInfoId = "5314ac2c-079a-4963-8d05-4279b870444b";
	public static String cadastreUrl ="http://tiles.example/tiles/mmlest/v20190912/{W}/{Z}/{Y}/{X}?ref=b2f0";

	public static String stateForestName = "Suomi, Valtion mets\u00c3\u00a4stysaluerajat";
	public static String stateForestId = "ab82a52f-7987-4771-aa38-9a06fe2ed70b";
	public static String stateForestUrl ="http://tiles.example/tiles/fingame/v20190828/{W}/{Z}/{Y}/{X}?ref=b2f0";

	public static String hikingMapName = "retkikartta.fi-aineisto";
	public static String hikingMapId = "43299517-5d1c-4f43-bb42-29f253d26059";
	public static String hikingMapUrl = "http://tiles.example/tiles/finexcu/v2/{W}/{Z}/{Y}/{X}?ref=b2f0";

	public static String natureReserveName = "EU, Natura2000-suojelualueet";
	public static String natureReserveId = "44bf2390-4607-41f2-9c9e-60aacc4bd960";
	public static String natureUrl = "http://tiles.example/tiles/natura/v20160318/{W}/{Z}/{Y}/{X}?ref=b2f0";

	public static String propertyBoundaryName = "Suomi, Kiinteist\u00c3\u00b6rajat";
	public static String propertyBoundaryId = "74c044b8-8d31-42ff-ac69-5f7e719990ec";
	public static String propertyBoundaryUrl ="http://tiles.example/tiles/mmlest-line/v20190912/{W}/{Z}/{Y}/{X}?ref=b2f0";

	public static String polishForestName = "Mapa oddzia\u00c5\u0082\u00c3\u00b3w Lasy Pa\u00c5\u0084stwowet";
	public static String polishForestId = "c714bcc3-8047-48f2-a813-8a9a2bfe7ef6";
	public static String polishForestUrl = "http://tiles.example/tiles/polfor/v20190903/{W}/{Z}/{Y}/{X}?ref=b2f0";
	public static String shadedTopoName = "Varjostettu maastokartta";
	public static String shadedTopoId = "f9ede790-5545-45bc-848b-2de099cfca14";
	public static String shadedTopoUrl ="http://tiles.example/tiles/mmltopod-3d/v20190912/{W}/{Z}/{Y}/{X}?ref=b2f0";
	public static String easyTopoName = "Helppolukuinen maastokartta";
	public static String easyTopoId = "b86b9166-1b42-4260-98e7-4df0b964bd8e";
	public static String easyTopoUrl ="http://tiles.example/tiles/mmltopod-gtc-mml/v20190912/{W}/{Z}/{Y}/{X}?ref=b2f0";
	public static String plainTopoName = "Tavallinen maastokartta";
	public static String plainTopoId = "5879ecd6-2004-45e4-9c60-52c59b1f4bce";
	public static String plainTopoUrl ="http://tiles.example/tiles/mmltopod-mml/v20190912/{W}/{Z}/{Y}/{X}?ref=b2f0";
	public static String fastTopoName = "Nopea maastokartta";
	public static String fastTopoId = "2607b608-21a0-4bfa-804e-7509379dc106";
	public static String fastTopoUrl ="http://tiles.example/tiles/mmltopod-lofi/v20190912/{W}/{Z}/{Y}/{X}?ref=b2f0";
	public static String shadedAerialName = "Varjostettu Ilmakuva";
	public static String shadedAerialId = "4906d500-5608-4bea-a01c-35dd4c21a495";
	public static String shadedAerialUrl ="http://tiles.example/tiles/mmlorto-3d/v20190830/{W}/{Z}/{Y}/{X}?ref=b2f0";
	public static String aerialName = "Ilmakuva";
	public static String aerialId = "13541bd9-7050-4106-bcd5-4dff3287743a";
	public static String aerialUrl = "http://tiles.example/tiles/mmlorto/v20190830/{W}/{Z}/{Y}/{X}?ref=b2f0";
	
	public static String seaChartName = "Liikenneviraston merikartat";
	public static String seaChartId = "d011f079-4346-497a-8df6-d272238be258";
	public static String seaChartUrl = "http://julkinen.liikennevirasto.fi/rasteripalvelu/service/wmts?request=GetTile&version=1.0.0&service=wmts&Layer=liikennevirasto:Merikarttasarjat%20public&Style=default&TileMatrixSet=WGS84_Pseudo-Mercator&TileRow={Y}&TileCol={X}&TileMatrix=WGS84_Pseudo-Mercator:{Z}&Format=image/png";

	public static String specialSeaChartName = "Merikarttojen erikoiskartat";
	public static String specialSeaChartId = "44567cf7-29d4-4978-a301-73f0dcca1c90";
	public static String specialSeaChartUrl = "http://julkinen.liikennevirasto.fi/rasteripalvelu/service/wmts?request=GetTile&version=1.0.0&service=wmts&Layer=liikennevirasto:Merikarttasarjojen%20erikoiskartat%20public&Style=default&TileMatrixSet=WGS84_Pseudo-Mercator&TileRow={Y}&TileCol={X}&TileMatrix=WGS84_Pseudo-Mercator:{Z}&Format=image/png";
	
	public static String swedishMapName = "Ruotsi, Lantm\u00c3\u00a4teriet";
	public static String swedishMapId = "1d4bf062-816a-4706-8137-864a356a6164";
	/**
	 * Holds one entry per id. Vector synchronizes each call, but the scan followed by removal in
	 * setUrl is several calls, not one atomic step.
	 */
	private final Vector<TileLayerEntry> layers = new Vector<TileLayerEntry>(6);
	public TileLayerRegistry() {
		
		layers.removeAllElements();
		// The constructor adds 36 entries, each id from 1 to 36 exactly once, in label-group order
		// rather than id order; lookups match on id, so order does not matter. Depending on the
		// label, the stored third value is a display name, an id string or a URL.
		layers.addElement(new TileLayerEntry(1, "varjomaas", shadedTopoName));
		layers.addElement(new TileLayerEntry(2, "varjid", shadedTopoId));
		layers.addElement(new TileLayerEntry(3, "varjurl", shadedTopoUrl));
		layers.addElement(new TileLayerEntry(33, "helppomaas", easyTopoName));
		layers.addElement(new TileLayerEntry(34, "helppoid", easyTopoId));
		layers.addElement(new TileLayerEntry(35, "helppourl", easyTopoUrl));
		layers.addElement(new TileLayerEntry(4, "tavmaas", plainTopoName));
		layers.addElement(new TileLayerEntry(5, "tavid", plainTopoId));
		layers.addElement(new TileLayerEntry(6, "tavurl", plainTopoUrl));
		layers.addElement(new TileLayerEntry(7, "varjoort", shadedAerialName));
		layers.addElement(new TileLayerEntry(8, "varjortid", shadedAerialId));
		layers.addElement(new TileLayerEntry(9, "varjorturl", shadedAerialUrl));
		layers.addElement(new TileLayerEntry(10, "tavortmaas", aerialName));
		layers.addElement(new TileLayerEntry(11, "tavortid", aerialId));
		layers.addElement(new TileLayerEntry(12, "tavortourl", aerialUrl));
		layers.addElement(new TileLayerEntry(13, "nopmaas", fastTopoName));
		layers.addElement(new TileLayerEntry(14, "nopid", fastTopoId));
		layers.addElement(new TileLayerEntry(15, "nopurl", fastTopoUrl));
		layers.addElement(new TileLayerEntry(16, "tavmeri", seaChartName));
		layers.addElement(new TileLayerEntry(17, "tavmeriid", seaChartId));
		layers.addElement(new TileLayerEntry(18, "tavmeriourl", seaChartUrl));
		layers.addElement(new TileLayerEntry(19, "tavmerieri", specialSeaChartName));
		layers.addElement(new TileLayerEntry(20, "tavmeriideri", specialSeaChartId));
		layers.addElement(new TileLayerEntry(21, "tavmeriourleri", specialSeaChartUrl));
		layers.addElement(new TileLayerEntry(22, "tavruotsi", swedishMapName));
		layers.addElement(new TileLayerEntry(23, "tavruotsiid", swedishMapId));
		layers.addElement(new TileLayerEntry(24, "tavruotsiurl", swedishTopoUrl));
		layers.addElement(new TileLayerEntry(25, "tavruotsivanha", oldSwedishTopoName));
		layers.addElement(new TileLayerEntry(26, "tavruotsivanhaid", oldSwedishTopoId));
		layers.addElement(new TileLayerEntry(27, "tavruotsivanhaurl", oldSwedishTopoUrl));
		layers.addElement(new TileLayerEntry(28, "kiinteistourl", cadastreUrl));
		layers.addElement(new TileLayerEntry(29, "valtionurl", stateForestUrl));
		layers.addElement(new TileLayerEntry(30, "retkiurl", hikingMapUrl));
		layers.addElement(new TileLayerEntry(31, "naturaurl", natureUrl));
		layers.addElement(new TileLayerEntry(32, "kiinteistorajaurl", propertyBoundaryUrl));
		layers.addElement(new TileLayerEntry(36, "lasyurl", polishForestUrl));
	}
	
	/**
	 * Returns the stored third value whole, which for a label such as "varjomaas" or "varjid" is a
	 * name or id string rather than a URL. A null label throws NullPointerException inside
	 * toLayerId; an unknown label gives -1 and therefore null.
	 */
	public final String getUrl(String tileJsonString) {
		int layerId = -1;
		String layerUrl = null;
		if ((layerId = toLayerId(tileJsonString)) != -1
				&& isValidId(layerId)) {
			for (int i = 0; i < layers.size(); ++i) {
				if (layers.elementAt(i) != null
						&& layers.elementAt(i).layerId== layerId) {
					// The first entry with the id decides the result: if its value is null, the
					// loop stops and null is returned without searching further.
					if ((layerUrl = layers.elementAt(i).layerUrl) != null)
						return layerUrl;
					break;
				}
			}
		}
		return null;
	}
	// Version is the sixth path segment of the tile URL
	public final String getVersion(String tileJsonString) {
		int layerId = -1;
		String layerUrl = null;
		if ((layerId = toLayerId(tileJsonString)) != -1
				&& isValidId(layerId)) {
			for (int i = 0; i < layers.size(); ++i) {
				if (layers.elementAt(i) != null
						&& layers.elementAt(i).layerId== layerId) {
					if ((layerUrl = layers.elementAt(i).layerUrl) != null)
						return layerUrl.split("/")[5];
					break;
				}
			}
		}
		return null;
	}
	/**
	 * Uses index 4 of the same "/" split; in the example above that is "set", the segment before
	 * the version.
	 */
	public final String getTileSetName(String tileJsonString) {
		int layerId = -1;
		String layerUrl =null ;
		if ((layerId = toLayerId(tileJsonString)) != -1
				&& isValidId(layerId)) {
			for (int i = 0; i < layers.size(); ++i) {
				if (layers.elementAt(i) != null
						&& layers.elementAt(i).layerId== layerId) {
					if ((layerUrl = layers.elementAt(i).layerUrl) != null)
						return layerUrl.split("/")[4];
					break;
				}
			}
		}
		return null;
	}
	
	// Value of the fourth '&'-separated query parameter (the WMTS layer)
	public final String getLayerParam(String tileJsonString) {
		// Example: a value "base?request=a&version=b&service=c&Layer=d&..." splits on "&" into
		// pieces whose fourth is "Layer=d", and the second "=" piece of that is "d", still
		// percent-encoded if the URL encodes it. A value with fewer than four "&" pieces, such as
		// one with a single query parameter, throws ArrayIndexOutOfBoundsException.
		int layerId = -1;
		String layerUrl = null;
		if ((layerId = toLayerId(tileJsonString)) != -1
				&& isValidId(layerId)) {
			for (int i = 0; i < layers.size(); ++i) {
				if (layers.elementAt(i) != null
						&& layers.elementAt(i).layerId== layerId) {
					if ((layerUrl = layers.elementAt(i).layerUrl) != null)
						return layerUrl.split("&")[3].split("=")[1];
					break;
				}
			}
		}
		return null;
	}
	public final String getBaseUrl(String tileJsonString) {
		int layerId = -1;
		String layerUrl = null;
		if ((layerId = toLayerId(tileJsonString)) != -1
				&& isValidId(layerId)) {
			for (int i = 0; i < layers.size(); ++i) {
				if (layers.elementAt(i) != null
						&& layers.elementAt(i).layerId== layerId) {
					if ((layerUrl = layers.elementAt(i).layerUrl) != null) {
						String[] urlParts = layerUrl.split("/");
						return  urlParts[0]+"//"+urlParts[2]+"/"+urlParts[3]+"/";
					}
					break;
				}
			}
		}
		return null;
	}
	
	public final String getQueryString(String tileJsonString) {
		int layerId = -1;
		String layerUrl = null;
		if ((layerId = toLayerId(tileJsonString)) != -1
				&& isValidId(layerId)) {
			for (int i = 0; i < layers.size(); ++i) {
				if (layers.elementAt(i) != null
						&& layers.elementAt(i).layerId== layerId) {
					// The "?" is escaped because split takes a regular expression; index 1 is the
					// text after the first "?" up to any second one, and a value without "?"
					// throws ArrayIndexOutOfBoundsException.
					if ((layerUrl = layers.elementAt(i).layerUrl) != null)
						return layerUrl.split("\\?")[1];
					break;
				}
			}
		}
		return null;
	}
	
	
	/**
	 * Removes the first entry with the label's id and, if layerUrl is non-null, appends a new
	 * entry with that id at the end of the vector; a null layerUrl only deletes the entry but
	 * still returns true. False comes only from a label that toLayerId does not know. Example:
	 * setUrl("tavurl", s) maps to id 6, drops the old id-6 entry and appends (6, "tavurl", s).
	 */
	public final boolean setUrl(String tileJsonString, String layerUrl) {
		int layerId = -1;
		if ((layerId = toLayerId(tileJsonString)) != -1
				&& isValidId(layerId)) {

			for (int i = 0; i < layers.size(); ++i) {
				// Only the first match is removed; the constructor and setUrl keep a single entry
				// per id, so it is the only one.
				if (layers.elementAt(i).layerId == layerId) {
					layers.removeElementAt(i);
					break;
				}
			}

			if (layerUrl != null) {
				TileLayerEntry layer = null;
				String layerName = null;
				// Ids 19, 20 and 21 have no case and fall to the default, so their new entries
				// carry a null label; lookups still match on the id.
				switch (layerId) {
					case 1:
						layerName = "varjomaas";
						break;
					case 2:
						layerName = "varjid";
						break;
					case 3:
						layerName = "varjurl";
						break;
					case 4:
						layerName = "tavmaas";
						break;
					case 5:
						layerName = "tavid";
						break;
					case 6:
						layerName = "tavurl";
						break;
					case 7:
						layerName = "varjoort";
						break;
					case 8:
						layerName = "varjortid";
						break;
					case 9:
						layerName = "varjorturl";
						break;
					case 10:
						layerName = "tavortmaas";
						break;
					case 11:
						layerName = "tavortid";
						break;
					case 12:
						layerName = "tavortourl";
						break;
					case 13:
						layerName = "nopmaas";
						break;
					case 14:
						layerName = "nopid";
						break;
					case 15:
						layerName = "nopurl";
						break;
					case 16:
						layerName = "tavmeri";
						break;
					case 17:
						layerName = "tavmeriid";
						break;
					case 18:
						layerName = "tavmeriourl";
						break;
					case 22:
						layerName = "tavruotsi";
						break;
					case 23:
						layerName = "tavruotsiid";
						break;
					case 24:
						layerName = "tavruotsiurl";
						break;
					case 25:
						layerName = "tavruotsivanha";
						break;
					case 26:
						layerName = "tavruotsivanhaid";
						break;
					case 27:
						layerName = "tavruotsivanhaurl";
						break;
					case 28:
						layerName = "kiinteistourl";
						break;
					case 29:
						layerName = "valtionurl";
						break;
					case 30:
						layerName = "retkiurl";
						break;
					case 31:
						layerName = "naturaurl";
						break;
					case 32:
						layerName = "kiinteistorajaurl";
						break;
					case 33:
						layerName = "helppomaas";
						break;
					case 34:
						layerName = "helppoid";
						break;
					case 35:
						layerName = "helppourl";
						break;
					case 36:
						layerName = "lasyurl";
						break;
					default:
						layerName = null;
						break;
				}

				// The label set here goes only into the entry's private field; the getters find
				// the entry by layerId alone.
				layer = new TileLayerEntry(layerId, layerName, layerUrl);

				layers.addElement(layer);

			}
		} else
			return false;

		return true;
	}

	/**
	 * Matches labels exactly and case-sensitively, returning the id the constructor pairs with
	 * each label or -1 for anything else; the order of the tests does not matter because all the
	 * labels are distinct.
	 */
	private static int toLayerId(String labelName) {
		if(labelName.equals("varjomaas")){
			return 1;
		}else if(labelName.equals("varjid")){
			return 2;
		}else if(labelName.equals("varjurl")){
			return 3;
		}else if(labelName.equals("helppomaas")){
			return 33;
		}else if(labelName.equals("helppoid")){
			return 34;
		}else if(labelName.equals("helppourl")){
			return 35;
		}else if(labelName.equals("tavmaas")){
			return 4;
		}else if(labelName.equals("tavid")){
			return 5;
		}else if(labelName.equals("tavurl")){
			return 6;
		}else if(labelName.equals("varjortid")){
			return 8;
		}else if(labelName.equals("varjorturl")){
			return 9;
		}else if(labelName.equals("varjoort")){
			return 7;
		}else if(labelName.equals("tavortmaas")){
			return 10;
		}else if(labelName.equals("tavortid")){
			return 11;
		}else if(labelName.equals("tavortourl")){
			return 12;
		}else if(labelName.equals("nopmaas")){
			return 13;
		}else if(labelName.equals("nopid")){
			return 14;
		}else if(labelName.equals("nopurl")){
			return 15;
		}else if(labelName.equals("tavmeri")){
			return 16;
		}else if(labelName.equals("tavmeriid")){
			return 17;
		}else if(labelName.equals("tavmeriourl")){
			return 18;
		}else if(labelName.equals("tavmerieri")){
			return 19;
		}else if(labelName.equals("tavmeriideri")){
			return 20;
		}else if(labelName.equals("tavmeriourleri")){
			return 21;
		}else if(labelName.equals("tavruotsi")){
			return 22;
		}else if(labelName.equals("tavruotsiurl")){
			return 24;
		}else if(labelName.equals("tavruotsiid")){
			return 23;
		}else if(labelName.equals("tavruotsivanha")){
			return 25;
		}else if(labelName.equals("tavruotsivanhaurl")){
			return 27;
		}else if(labelName.equals("tavruotsivanhaid")){
			return 26;
		}else if(labelName.equals("kiinteistourl")){
			return 28;
		}else if(labelName.equals("valtionurl")){
			return 29;
		}else if(labelName.equals("retkiurl")){
			return 30;
		}else if(labelName.equals("naturaurl")){
			return 31;
		}else if(labelName.equals("kiinteistorajaurl")){
			return 32;
		}else if(labelName.equals("lasyurl")){
			return 36;
		}
		return -1;
	}

	/**
	 * Accepts 1 through 36 inclusive, the same range toLayerId produces, so for a recognized label
	 * this check always passes.
	 */
	private static boolean isValidId(int id) {
		return id > 0 && id <= 36;
	}

}
