/*
 * Reads a map whose values are VersionedDocument objects. It keeps the wrapped map deserializer's
 * setup but gives each value a new VersionedDocumentDeserializer, which uses the value's "@class"
 * field.
 */
package com.welremex.quickbuild.rest.jackson;

import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.deser.std.MapDeserializer;

@SuppressWarnings("rawtypes")
public class VersionedDocumentMapDeserializer extends MapDeserializer {

	private static final long serialVersionUID = 1L;

	public VersionedDocumentMapDeserializer(MapDeserializer deserializer) {
		super(deserializer);
	}

	@SuppressWarnings("unchecked")
	@Override
	public JsonDeserializer<Object> getContentDeserializer() {
		return (JsonDeserializer) new VersionedDocumentDeserializer();
	}
	
}
