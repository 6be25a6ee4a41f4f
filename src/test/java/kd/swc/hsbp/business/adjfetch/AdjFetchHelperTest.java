/*
 * Checks that AdjFetchHelper.getPropertyClassMap walks the adjustment record's header and entry
 * fields into maps keyed by field path. codeMap holds a type tag, nameMap a display name and
 * sourceMap the base data entity behind an id path, while the map passed in collects the enum
 * fields.
 */
package kd.swc.hsbp.business.adjfetch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.metadata.IDataEntityProperty;

class AdjFetchHelperTest {

    @Test
    void mapsEveryFieldOfHeaderAndEntriesByPath() {
        // Starts empty and is filled by the call as a side effect, keyed by field path.
        Map<String, IDataEntityProperty> enums = new HashMap<>();
        Map<String, Map<String, String>> maps = AdjFetchHelper.getPropertyClassMap(enums);
        Map<String, String> codes = maps.get("codeMap");
        assertEquals("id", codes.get("id"));
        assertEquals("text", codes.get("number"));
        assertEquals("enum", codes.get("adjtype"));
        assertEquals("date", codes.get("effectivedate"));
        assertEquals("boolean", codes.get("isfixed"));
        assertEquals("int", codes.get("months"));
        assertEquals("num", codes.get("rate"));
        assertEquals("id", codes.get("currency"));
        // Fields of a referenced object are keyed by dotted path, so currency itself is tagged id
        // and currency.name is tagged text.
        assertEquals("text", codes.get("currency.name"));
        assertEquals("amount", codes.get("adjentry.amount"));
        assertEquals("text", codes.get("adjentry.currency.number"));
        assertEquals("enum", codes.get("adjentry.reason"));
        // A big integer field gets no tag.
        assertFalse(codes.containsKey("batchid"));
        assertEquals("Amount", maps.get("nameMap").get("adjentry.amount"));
        assertEquals("Currency.name", maps.get("nameMap").get("currency.name"));
        assertEquals("bd_currency", maps.get("sourceMap").get("adjentry.currency.id"));
        assertEquals(new HashSet<>(Arrays.asList("adjtype", "adjentry.reason")), enums.keySet());
    }
}
