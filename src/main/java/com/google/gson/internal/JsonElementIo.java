package com.google.gson.internal;

import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonNull;
import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.bind.TypeAdapters;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.google.gson.stream.MalformedJsonException;

import java.io.EOFException;
import java.io.IOException;

public final class JsonElementIo {

    public static JsonElement read(JsonReader reader) {
        boolean isEmpty = true;
        JsonElement element;

        try {
            // isEmpty is cleared only after peek() returns, so an EOFException from that first call
            // yields JsonNull.INSTANCE, while any later EOFException is wrapped in JsonSyntaxException.
            reader.peek();
            isEmpty = false;
            element = TypeAdapters.JSON_ELEMENT.read(reader);
        } catch (EOFException e) {
            // if the reader was empty we got an EOFException
            if (isEmpty) {
                element = JsonNull.INSTANCE;
            } else {
                throw new JsonSyntaxException(e);
            }
        } catch (MalformedJsonException e) {
            throw new JsonSyntaxException(e);
        } catch (IOException e) {
            throw new JsonIOException(e);
        } catch (NumberFormatException e) {
            throw new JsonSyntaxException(e);
        }
        return element;
    }

    public static void write(JsonElement src, JsonWriter writer) throws IOException {

        TypeAdapters.JSON_ELEMENT.write(writer, src);
    }
}
