/*
 * Round-trips a JSON element through JsonElementIo: an object read from a reader is written back
 * as the same compact text. Empty input reads as JsonNull, and truncated or malformed input throws
 * JsonSyntaxException.
 */
package com.google.gson.internal;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import org.junit.Test;

import java.io.StringReader;
import java.io.StringWriter;

import static org.junit.Assert.*;

public class JsonElementIoTest {

    static JsonElement read(String json) {
        return JsonElementIo.read(new JsonReader(new StringReader(json)));
    }

    @Test
    public void readsAndWritesOneElement() throws Exception {
        JsonElement element = read("{\"light\":[9,true,\"rgb\"]}");
        assertEquals(9, element.getAsJsonObject().getAsJsonArray("light").get(0).getAsInt());
        StringWriter out = new StringWriter();
        JsonElementIo.write(element, new JsonWriter(out));
        assertEquals("{\"light\":[9,true,\"rgb\"]}", out.toString());

        // An empty document is not an error here: it gives the JsonNull singleton.
        assertSame(JsonNull.INSTANCE, read(""));
        assertThrows(JsonSyntaxException.class, () -> read("{\"light\":"));
        assertThrows(JsonSyntaxException.class, () -> read("[9,}"));
    }
}
