/*
 * Jackson serializer that writes an entity as its numeric id alone. The stored type is used only
 * to name the entity in the error raised when no id is set.
 */
package com.welremex.quickbuild.rest.jackson;

import java.io.IOException;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.welremex.quickbuild.model.AbstractEntity;

/**
 * Writes a many-to-one entity reference as the id of the referenced entity. 
 */
@SuppressWarnings("rawtypes")
public class ManyToOneSerializer extends JsonSerializer<Object> {

	private final Class type;
	
	public ManyToOneSerializer(Class type) {
		this.type = type;
	}
	
	@Override
	public Class<Object> handledType() {
		return Object.class;
	}

	@Override
	public void serialize(Object value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
		// The cast is unchecked, so a value that is not an AbstractEntity raises
		// ClassCastException.
		Long id = ((AbstractEntity) value).getId();
		if (id != null)
			gen.writeNumber(id);
		else
			throw new IllegalStateException("Referenced " + type.getSimpleName() + " is not persisted yet.");
	}

}
