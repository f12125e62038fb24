/*
 * Reads back the secret objects written by PasswordPropertyWriter and turns each into the string
 * to store. The "secret" field picks the rule: "mask" yields null, "encrypt" decrypts "value", and
 * "hash" keeps "value" as sent. Any other marker treats "value" as plain text.
 */
package com.welremex.quickbuild.rest.jackson;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.welremex.quickbuild.CacheManager;
import com.welremex.quickbuild.QuickbuildException;
import com.welremex.quickbuild.setting.system.SystemSetting;
import com.welremex.quickbuild.util.StringUtils;

import java.io.IOException;

@SuppressWarnings("serial")
public class SecretValueDeserializer extends JsonDeserializer<String> {

	/**
	 * When true, plain text is checked against the password policy and hashed before it is
	 * returned.
	 */
	private final boolean confirmative;
	
	public SecretValueDeserializer(boolean confirmative) {
		this.confirmative = confirmative;
	}
	
	@Override
	public String deserialize(JsonParser jp, DeserializationContext ctxt)
			throws IOException, JsonProcessingException {
		ObjectMapper mapper = (ObjectMapper) jp.getCodec();
		JsonNode node = mapper.readTree(jp);
		
		JsonNode secretNode = node.get("secret");
		// Input without a "secret" field, such as a bare JSON string, is rejected.
		if (secretNode == null)
			throw new QuickbuildException("Secret value must be an object with a 'secret' field.");
		String secret = secretNode.asText();
		String value;
		// A missing or JSON null "value" gives a null value.
		if (node.has("value"))
			value = node.get("value").asText(null);
		else
			value = null;
		if ("mask".equals(secret)) {
			// the stored value is kept: the saving resource reads a null as "unchanged"
			return null;
		} else if ("encrypt".equals(secret)) {
			return StringUtils.decrypt(value);
		} else if ("hash".equals(secret)) {
			return value;
		} else {
			if (confirmative) {
				SystemSetting systemSetting = CacheManager.instance.getSystemSetting();
				// The policy applies only when a system setting and a policy exist and a value was
				// sent. A value that does not match the whole pattern fails with the policy's
				// description.
				if (systemSetting != null 
						&& systemSetting.getPasswordPolicy() != null
						&& value != null
						&& !value.matches(systemSetting.getPasswordPolicy().getPattern())) {
					throw new QuickbuildException(systemSetting.getPasswordPolicy().getDescription());
				}
				return StringUtils.hash(value);
			} else {
				return value;
			}
		}
	}

}
