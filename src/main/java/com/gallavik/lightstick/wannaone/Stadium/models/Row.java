/*
 * Jackson binding for one row of the stadium layout: a label, an index and a list of Seat. There
 * are no setters, so Jackson fills the annotated private fields directly. When the row is written,
 * NON_NULL leaves out a null label or seats list. index is an int, so it is always written.
 */
package com.gallavik.lightstick.wannaone.Stadium.models;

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
        "label",
        "index",
        "seats"
})
public class Row {
    @JsonProperty("label")
    private String label;
    @JsonProperty("index")
    private int index;
    @JsonProperty("seats")
    private List<Seat> seats;
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    @JsonProperty("label")
    public String getLabel() {
        return label;
    }

    @JsonProperty("index")
    public int getIndex() {
        return index;
    }

    @JsonProperty("seats")
    public List<Seat> getSeats() {
        return seats;
    }

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }
}
