package com.a.a.b;

import com.a.a.b.a.n;
import com.a.a.d.a;
import com.a.a.d.c;
import com.a.a.d.d;
import com.a.a.j;
import com.a.a.k;
import com.a.a.l;
import com.a.a.r;

import java.io.EOFException;
import java.io.IOException;

public final class JsonElementIo {

    public static j read(a reader) {
        boolean isEmpty = true;
        j element;

        try {
            // isEmpty is cleared only after f() returns, so an EOFException from that first call
            // yields l.a, while any later EOFException is wrapped in r.
            reader.f();
            isEmpty = false;
            element = n.X.b(reader);
        } catch (EOFException e) {
            // if the reader was empty we got an EOFException
            if (isEmpty) {
                element = l.a;
            } else {
                throw new r(e);
            }
        } catch (d e) {
            throw new r(e);
        } catch (IOException e) {
            throw new k(e);
        } catch (NumberFormatException e) {
            throw new r(e);
        }
        return element;
    }

    public static void write(j src, c writer) throws IOException {

        n.X.a(writer, src);
    }
}
