/*
 * Defines two-way conversion of a value to and from byte streams.
 */
package com.welremex.quickbuild.plugin.measurement.core.codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface Codec<T> {

    void serialize(T item, OutputStream sink) throws IOException;

    T deserialize(InputStream source) throws IOException;
}
