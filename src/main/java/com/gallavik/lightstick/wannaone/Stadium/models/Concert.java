/*
 * Holds one concert as Jackson maps it from JSON: its dates, show name, section level and section
 * types. Null fields are left out on output, and keys not bound to a field are kept in a side map.
 * The two getSeatLabel overloads walk from section type to section, row and seat, joining each
 * found label with a single space. One reads list positions; the other matches the getIndex values
 * at each level.
 */
package com.gallavik.lightstick.wannaone.Stadium.models;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "date",
        "show_name",
        "section_level",
        "section_types"
})
public class Concert {
    private static String TAG = "Concert";
    @JsonProperty("date")
    private List<ShowDate> dates;
    @JsonProperty("show_name")
    private String showName;
    @JsonProperty("section_level")
    private String sectionLevel;
    // Both getSeatLabel overloads read this list, so it must be set from section_types before
    // either is called.
    @JsonProperty("section_types")
    private List<SectionType> sectionTypes = null;
    // Filled by setAdditionalProperty for each JSON key with no matching property and returned
    // as-is by getAdditionalProperties, so those keys are written back out on serialization; a
    // repeated key keeps its last value.
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    @JsonProperty("date")
    public List<ShowDate> getDates() {
        return dates;
    }

    @JsonProperty("date")
    public void setDates(List<ShowDate> dates) {
        this.dates = dates;
    }

    @JsonProperty("show_name")
    public String getShowName() {
        return showName;
    }

    @JsonProperty("show_name")
    public void setShowName(String showName) {
        this.showName = showName;
    }

    @JsonProperty("section_level")
    public String getSectionLevel() {
        return sectionLevel;
    }

    @JsonProperty("section_level")
    public void setSectionLevel(String sectionLevel) {
        this.sectionLevel = sectionLevel;
    }

    @JsonProperty("section_types")
    public List<SectionType> getSectionTypes() {
        return sectionTypes;
    }

    @JsonProperty("section_types")
    public void setSectionTypes(List<SectionType> sectionTypes) {
        this.sectionTypes = sectionTypes;
    }

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

    // Uses each id as a list position, so a position past a list's end throws. For example (0, 2,
    // -1, 5) gives the first type's label, a space and the third section's label; the seat is
    // ignored because the row is negative.
    public String getSeatLabel(int sectionTypeID, int sectionID, int rowID, int seatID) {
        StringBuilder builder = new StringBuilder();
        SectionType sectionType = sectionTypes.get(sectionTypeID);
        builder.append(sectionType.getLabel());
        Section section = sectionType.getSections().get(sectionID);
        builder.append(" "+section.getLabel());
        // Row and seat are appended only when not negative; position 0 is the first of each.
        if (rowID >= 0) {
            Row row = section.getRows().get(rowID);
            builder.append(" "+row.getLabel());
            if (seatID >= 0) {
                Seat seat = row.getSeats().get(seatID);
                builder.append(" "+seat.getLabel());
            }
        }
        return builder.toString();
    }

    // Matches ids against getIndex instead of list positions, and here a row or seat is added only
    // when its id is above zero, so 0 ends the label at the level before.
    public String getSeatLabel(int sectionID, int rowID, int seatID) {
        Log.d(TAG, String.format("getSeatLabel %d %d %d", sectionID, rowID, seatID));
        StringBuilder builder = new StringBuilder();
        SectionType sectionType = null;
        Section section = null;
        for (SectionType sType : sectionTypes) {
            if (sType.getSections().size() > 0) {
                for (Section s : sType.getSections()) {
                    if (s.getIndex() == sectionID) {
                        sectionType = sType;
                        section = s;
                        // The break leaves only the inner loop, so a later section type holding
                        // the same index replaces this match.
                        break;
                    }
                }
            }

        }
        // With no matching section the result is the empty string.
        if (sectionType != null) {
            builder.append(sectionType.getLabel());
            builder.append(" "+section.getLabel());
            if (rowID > 0) {
                Row row = null;
                for (Row r : section.getRows()) {
                    if (r.getIndex() == rowID) {
                        row = r;
                        builder.append(" "+row.getLabel());
                        break;
                    }
                }
                // When no row matches, row stays null and the seat is skipped, leaving a label
                // that ends at the section.
                if (row != null && seatID > 0) {
                    for (Seat s : row.getSeats()) {
                        if (s.getIndex() == seatID) {
                            builder.append(" "+s.getLabel());
                            break;
                        }
                    }
                }
            }
        }
        return builder.toString();
    }
}
