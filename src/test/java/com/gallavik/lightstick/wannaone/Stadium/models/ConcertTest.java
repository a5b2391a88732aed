/*
 * Reads one fixed concert JSON with Jackson and checks both seat-label lookups, then that writing
 * it back keeps every key, unknown ones included.
 */
package com.gallavik.lightstick.wannaone.Stadium.models;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 8: a concert read with Jackson, its seat labels, and unknown keys kept. */
@RunWith(RobolectricTestRunner.class)
public class ConcertTest {

    /**
     * Stand has section S (index 9, no rows); Floor has Z (index 1) and A (index 5), whose row "3"
     * (index 7) holds seats "11" (index 3) and "12" (index 4); x, extra, note and gate must
     * survive the round trip.
     */
    private static final String JSON = "{\"date\":[{\"day\":\"2099-08-18\",\"x\":1}],\"show_name\":\"Show\","
            + "\"section_level\":\"3\",\"extra\":{\"k\":[1,2]},\"section_types\":["
            + "{\"label\":\"Stand\",\"sections\":[{\"label\":\"S\",\"index\":9,\"rows\":[]}]},"
            + "{\"label\":\"Floor\",\"note\":\"n\",\"sections\":["
            + "{\"label\":\"Z\",\"index\":1,\"rows\":[]},"
            + "{\"label\":\"A\",\"index\":5,\"rows\":["
            + "{\"label\":\"1\",\"index\":1,\"seats\":[]},"
            + "{\"label\":\"3\",\"index\":7,\"seats\":[{\"label\":\"11\",\"index\":3},{\"label\":\"12\",\"index\":4,\"gate\":\"E\"}]}]}]}]}";

    @Test
    public void seatLabelsAndRoundTrip() throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        Concert concert = mapper.readValue(JSON, Concert.class);

        // list positions
        assertEquals("Floor A 3 12", concert.getSeatLabel(1, 1, 1, 1));
        // Positions 1,1,1,1 pick Floor, A, row "3" and seat "12"; seat position 0 gives "11".
        assertEquals("Floor A 3 11", concert.getSeatLabel(1, 1, 1, 0));
        // index values
        assertEquals("Floor A 3 12", concert.getSeatLabel(5, 7, 4));
        // No row of A has index 2, so the label stops at the section; no section has index 6, so
        // the label is empty.
        assertEquals("Floor A", concert.getSeatLabel(5, 2, 4));
        assertEquals("Stand S", concert.getSeatLabel(9, 0, 0));
        assertEquals("", concert.getSeatLabel(6, 7, 4));

        Concert again = mapper.readValue(mapper.writeValueAsString(concert), Concert.class);
        // Compared as trees, so key order and spacing don't matter.
        assertEquals(mapper.readTree(JSON), mapper.readTree(mapper.writeValueAsString(again)));
    }
}
