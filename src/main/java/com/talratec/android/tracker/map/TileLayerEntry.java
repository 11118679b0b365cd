/*
 * Holds one registry row: a numeric layer id, a label kept only in a private field, and the stored
 * string that lookups return.
 */
package com.talratec.android.tracker.map;

public final class TileLayerEntry {

	public int layerId = -1;
	private String layerName = null;
	public String layerUrl=null;
	public TileLayerEntry(int layerId, String layerName, String layerUrl) {
		this.layerId = layerId;
		this.layerName = layerName;
		this.layerUrl = layerUrl;
	}
}
