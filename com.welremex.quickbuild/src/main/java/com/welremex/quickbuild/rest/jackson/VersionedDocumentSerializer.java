/*
 * Writes a VersionedDocument as its bean's JSON object plus an "@class" field holding the bean's
 * class name, which is the form VersionedDocumentDeserializer reads. The tree comes from the
 * generator's own ObjectMapper, so the bean gets the same configured serialization. A null bean
 * gets no "@class".
 */
package com.welremex.quickbuild.rest.jackson;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.welremex.quickbuild.migration.VersionedDocument;

import java.io.IOException;

@SuppressWarnings("serial")
public class VersionedDocumentSerializer extends JsonSerializer<VersionedDocument> {

	@Override
	public void serialize(VersionedDocument value, JsonGenerator gen,
			SerializerProvider serializers) throws IOException {
		Object bean = value.toBean();
		ObjectMapper mapper = (ObjectMapper) gen.getCodec();
		JsonNode node = mapper.valueToTree(bean);
		if (bean != null)
			((ObjectNode)node).put("@class", bean.getClass().getName());
		gen.writeTree(node);
	}

}
