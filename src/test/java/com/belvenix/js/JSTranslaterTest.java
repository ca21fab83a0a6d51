/*
 * Checks that JSTranslater reads relaxed JavaScript literals (unquoted keys, single quotes,
 * comments and trailing commas) into ArrayList and key-ordered LinkedHashMap values. It must write
 * them as compact JSON, and both compact and pretty-printed output must parse back to an equal
 * structure.
 */
package com.belvenix.js;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class JSTranslaterTest {

    @Test
    void readsJSLiteralsAndRoundTripsJSON() throws Exception {
        JSTranslater jst = new JSTranslater();
        Object parsed = jst.fromJS("[ {id: 1, name: 'a', // comment\n tags: ['x', 'y',], }, /* c */ {id: 2.5, on: true} ]");
        assertInstanceOf(ArrayList.class, parsed);
        Map first = (Map) ((List) parsed).get(0);
        assertInstanceOf(LinkedHashMap.class, first);
        assertEquals(List.of("id", "name", "tags"), new ArrayList<>(first.keySet()));
        assertEquals(List.of("x", "y"), first.get("tags"));

        String json = jst.toJS(parsed);
        assertEquals("[{\"id\":1,\"name\":\"a\",\"tags\":[\"x\",\"y\"]},{\"id\":2.5,\"on\":true}]", json);
        assertEquals(parsed, jst.fromJS(json));

        JSTranslater pretty = JSTranslater.get();
        // Pretty printing is switched on only for the instance from get(); the compact output
        // above came from jst.
        pretty.enablePrettyPrinting(true);
        assertTrue(pretty.toJS(parsed).contains("\n"));
        assertEquals(parsed, jst.fromJS(pretty.toJS(parsed)));
    }
}
