/*
 * Writes a SecretAwareString as an object with "string" and "masked" fields. Backend code, admins
 * and values with no masked form get the value as is. Others get the masked text in "string" and a
 * null masked part. For example, string "pw=abc" with masked "pw=***" is shown to them as string
 * "pw=***".
 */
package com.welremex.quickbuild.rest.jackson;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.SecretAwareString;
import com.welremex.quickbuild.security.SecurityHelper;

import java.io.IOException;

public class SecretAwareStringSerializer extends JsonSerializer<SecretAwareString> {

	@Override
	public void serialize(SecretAwareString value, JsonGenerator gen, SerializerProvider serializers) 
			throws IOException {
		SecretAwareString maskedValue;
		if (Context.isBackend() || SecurityHelper.isAdmin()) {
			maskedValue = value;
		} else if (value.getMasked() == null) {
			maskedValue = value;
		} else {
			maskedValue = new SecretAwareString(value.getMasked(), null);
		}
		
		gen.writeStartObject();
		gen.writeFieldName("string");
		gen.writeString(maskedValue.getString());
		
		gen.writeFieldName("masked");
		gen.writeString(maskedValue.getMasked());
		
		gen.writeEndObject();
	}

}
