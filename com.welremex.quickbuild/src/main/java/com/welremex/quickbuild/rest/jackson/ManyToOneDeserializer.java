package com.welremex.quickbuild.rest.jackson;

import java.io.IOException;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.welremex.quickbuild.persistence.SessionInterceptor;

/**
 * Reads a many-to-one entity reference from the id of the referenced entity (as written by 
 * {@link ManyToOneSerializer}), and loads the entity of that id.
 */
@SuppressWarnings("rawtypes")
public class ManyToOneDeserializer extends JsonDeserializer<Object> {

	private final Class type;
	
	public ManyToOneDeserializer(Class type) {
		this.type = type;
	}
	
	@Override
	public Object deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException {
		long id = p.getValueAsLong();
		return SessionInterceptor.getSession().load(type, id);
	}

}
