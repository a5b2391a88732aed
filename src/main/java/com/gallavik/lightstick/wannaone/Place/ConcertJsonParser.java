/*
 * Turns the seat file's JSON into lookup tables, one level at a time. The concert and date parsers
 * read the whole object. The zone parser keeps each zone's raw "rows" array, which the caller
 * hands to the row parser. Each row's raw "seats" array goes on to the seat parser, so deeper
 * levels are parsed only for the branch that was picked. Every level fills two maps, index to name
 * and name to entry. Any missing or mistyped key throws JSONException up to the caller.
 */
package com.gallavik.lightstick.wannaone.Place;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the seat file (current.json). Every level is a list of entries with an "index"; the index
 * is both the key of the level's key map and the value written to the stick. Index 0 means the
 * level is chosen automatically. Maps keep the file's order.
 */
public class ConcertJsonParser {

    private static final String TAG = "ConcertJsonParser";

    /**
     * Reads only the "concert" object, and id, name and deployed are all required.
     */
    public ConcertInfoData concertInfoParser(JSONObject json) throws JSONException {
        JSONObject concert = json.getJSONObject("concert");
        ConcertInfoData data = new ConcertInfoData();
        data.id = concert.getInt("id");
        data.name = concert.getString("name");
        data.deployed = concert.getBoolean("deployed");
        Log.d(TAG, "concertInfoParser id : " + data.id);
        return data;
    }

    /**
     * Maps each date text to its index: {"date":"D1","index":1} gives D1 → 1. If a date text
     * repeats, the last index wins.
     */
    public ConcertDateData concertDateParser(JSONObject json) throws JSONException {
        JSONArray dates = json.getJSONArray("dates");
        ConcertDateData data = new ConcertDateData();
        for (int i = 0; i < dates.length(); i++) {
            JSONObject date = dates.getJSONObject(i);
            data.date.put(date.getString("date"), date.getInt("index"));
        }
        return data;
    }

    /**
     * Each zone goes into both maps: zoneKeyMap finds the name for an index (PlaceActivity uses
     * index 0 for an empty zone field), and zoneIndex finds the entry for a name. If two zones
     * share a name, the later one replaces the earlier in zoneIndex. If two share an index, the
     * later name wins in zoneKeyMap.
     */
    public SectionZoneData concertSectionZoneParser(JSONObject json) throws JSONException {
        JSONArray zones = json.getJSONArray("zones");
        SectionZoneData data = new SectionZoneData();
        for (int i = 0; i < zones.length(); i++) {
            JSONObject zone = zones.getJSONObject(i);
            ZoneData zoneData = new ZoneData();
            zoneData.index = zone.getInt("index");
            zoneData.jsonArray = zone.getJSONArray("rows");
            zoneData.defaultData = zone.getString("defaultData");
            data.zoneKeyMap.put(zoneData.index, zone.getString("name"));
            data.zoneIndex.put(zone.getString("name"), zoneData);
        }
        return data;
    }

    /**
     * Takes a zone's jsonArray, not the whole file, and builds the same two-map layout as the zone
     * level.
     */
    public SectionRowData concertSectionRowParser(JSONArray rows) throws JSONException {
        SectionRowData data = new SectionRowData();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            RowData rowData = new RowData();
            rowData.index = row.getInt("index");
            rowData.jsonArray = row.getJSONArray("seats");
            data.rowKeyMap.put(rowData.index, row.getString("name"));
            data.rowIndex.put(row.getString("name"), rowData);
        }
        return data;
    }

    /**
     * Takes a row's jsonArray. An empty array gives empty maps, which PlaceActivity reads as a row
     * without seats.
     */
    public SectionSeatData concertSectionSeatParser(JSONArray seats) throws JSONException {
        SectionSeatData data = new SectionSeatData();
        for (int i = 0; i < seats.length(); i++) {
            JSONObject seat = seats.getJSONObject(i);
            SeatData seatData = new SeatData();
            seatData.index = seat.getInt("index");
            seatData.data = seat.getString("data");
            data.seatKeyMap.put(seatData.index, seat.getString("name"));
            data.seatData.put(seat.getString("name"), seatData);
        }
        return data;
    }

    public static class ConcertInfoData {
        public int id;
        public String name;
        public boolean deployed;
    }

    public static class ConcertDateData {
        public Map<String, Integer> date = new LinkedHashMap<>();
    }

    public static class SectionZoneData {
        public Map<Integer, String> zoneKeyMap = new LinkedHashMap<>();
        public Map<String, ZoneData> zoneIndex = new LinkedHashMap<>();
    }

    public static class ZoneData {
        public int index;
        public JSONArray jsonArray;
        public String defaultData;
    }

    public static class SectionRowData {
        public Map<Integer, String> rowKeyMap = new LinkedHashMap<>();
        public Map<String, RowData> rowIndex = new LinkedHashMap<>();
    }

    public static class RowData {
        public int index;
        public JSONArray jsonArray;
    }

    public static class SectionSeatData {
        public Map<Integer, String> seatKeyMap = new LinkedHashMap<>();
        public Map<String, SeatData> seatData = new LinkedHashMap<>();
    }

    public static class SeatData {
        public int index;
        public String data;
    }
}
