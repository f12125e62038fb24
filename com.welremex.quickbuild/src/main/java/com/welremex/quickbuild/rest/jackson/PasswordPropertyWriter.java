/*
 * Replaces a password property in JSON output with an object holding a value and a secret marker,
 * which SecretValueDeserializer reads back. Backend code and admins get the value as stored when
 * confirmative ("hash"), or encrypted otherwise ("encrypt"). Everyone else gets "*****" marked
 * "mask".
 */
package com.welremex.quickbuild.rest.jackson;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.BeanPropertyWriter;
import com.welremex.quickbuild.Context;
import com.welremex.quickbuild.security.SecurityHelper;
import com.welremex.quickbuild.util.StringUtils;

public class PasswordPropertyWriter extends BeanPropertyWriter {

	private static final long serialVersionUID = 1L;

	/**
	 * The wrapped writer supplies the property name and reads the raw value from the bean.
	 */
	private final BeanPropertyWriter writer;
	
	/**
	 * When true, admins and backend code get the stored value unchanged under the "hash" marker
	 * instead of an encrypted copy.
	 */
	private final boolean confirmative;
	
	public PasswordPropertyWriter(BeanPropertyWriter writer, boolean confirmative) {
		super(writer);
		this.writer = writer;
		this.confirmative = confirmative;
	}

	@Override
	public void serializeAsField(Object bean, JsonGenerator gen, SerializerProvider prov) throws Exception {
		String value = (String) writer.get(bean);
		
		SecretValue secretValue = new SecretValue();
		if (Context.isBackend() || SecurityHelper.isAdmin()) {
			if (confirmative) {
				secretValue.secret = "hash";
				secretValue.value = value;
			} else {
				secretValue.secret = "encrypt";
				secretValue.value = StringUtils.encrypt(value);
			}
        } else {
        	secretValue.secret = "mask";
        	secretValue.value = "*****";
        }
        
        gen.writeFieldName(writer.getName());
		gen.writeObject(secretValue);
	}
	
	public static class SecretValue {
		String value;
		
		String secret;
	}

}
