/*
 * Rebuilds a VersionedDocument from the JSON that VersionedDocumentSerializer writes. The "@class"
 * field names the bean class, the rest of the object is bound to that class, and the bean is
 * wrapped with VersionedDocument.fromBean. The input must be an object that carries "@class".
 */
package com.welremex.quickbuild.rest.jackson;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.pluginsupport.PluginManager;

import java.io.IOException;

@SuppressWarnings({"serial"})
public class VersionedDocumentDeserializer extends JsonDeserializer<VersionedDocument> {

	@Override
	public VersionedDocument deserialize(JsonParser p, DeserializationContext ctxt)
			throws IOException, JsonProcessingException {
		JsonNode node = p.readValueAsTree();
		
		// The marker is removed before binding so that the bean class does not see it as a
		// property.
		String className = node.get("@class").asText();
		((ObjectNode)node).remove("@class");
		
		Object value;
		try {
			// The class is loaded without running its static initializers. A class outside
			// com.welremex.quickbuild. is accepted only when a plugin declares it.
			Class<?> valueClass = Class.forName(className, false, getClass().getClassLoader());
			if (!className.startsWith("com.welremex.quickbuild.") && PluginManager.instance.getDeclaringPlugin(valueClass) == null)
				throw new RuntimeException("Unsupported document class: " + className);
			value = p.getCodec().treeToValue(node, valueClass);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
		
		return VersionedDocument.fromBean(value);
	}

}
