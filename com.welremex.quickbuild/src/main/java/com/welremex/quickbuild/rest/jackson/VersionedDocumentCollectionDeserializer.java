/*
 * Reads a collection of VersionedDocument elements. It keeps the wrapped collection deserializer's
 * setup but hands each element to a new VersionedDocumentDeserializer, which rebuilds the element
 * from its "@class" field.
 */
package com.welremex.quickbuild.rest.jackson;

import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.deser.std.CollectionDeserializer;

@SuppressWarnings("rawtypes")
public class VersionedDocumentCollectionDeserializer extends CollectionDeserializer {

	private static final long serialVersionUID = 1L;

	public VersionedDocumentCollectionDeserializer(CollectionDeserializer deserializer) {
		super(deserializer);
	}

	@SuppressWarnings("unchecked")
	@Override
	public JsonDeserializer<Object> getContentDeserializer() {
		return (JsonDeserializer) new VersionedDocumentDeserializer();
	}

}
