/*
 * Implements Codec for protobuf messages by writing the message's wire form and reading it back
 * through a builder. Serialization needs no builder; only deserialization uses the supplied one.
 */
package com.welremex.quickbuild.plugin.measurement.core.codec;

import com.google.common.base.Supplier;
import com.google.protobuf.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ProtoBufCodec<T extends Message> implements Codec<T> {

    private final Supplier<? extends Message.Builder> builderTemplate;

    public ProtoBufCodec(Supplier<? extends Message.Builder> builder) {
        // The supplier is called on every deserialize, so each call starts from a fresh builder.
        this.builderTemplate = builder;
    }

    @Override
    public void serialize(T item, OutputStream sink) throws IOException {
        item.writeTo(sink);
    }

    @SuppressWarnings("unchecked")
    @Override
    public T deserialize(InputStream source) throws IOException {
        // mergeFrom reads to the end of the stream, and build throws when required fields are
        // missing. If the supplier builds a type other than T, the unchecked cast fails only where
        // the caller uses the result.
        return (T)builderTemplate.get().mergeFrom(source).build();
    }
}
