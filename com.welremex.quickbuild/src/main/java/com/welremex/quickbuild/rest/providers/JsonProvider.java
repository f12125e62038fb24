/*
 * Builds one shared Jackson ObjectMapper when the class loads and uses it as the JAX-RS body
 * reader and writer for JSON. The setup puts the REST introspector in front of the standard
 * Jackson annotations and registers serializers for versioned documents and secret-aware strings.
 * It also installs two modifiers. On output, @Password String properties go through
 * PasswordPropertyWriter, and any other property is skipped when its getter throws. On input,
 * @Password String properties get a SecretValueDeserializer, and maps or collections of versioned
 * documents get wrapping deserializers.
 */
package com.welremex.quickbuild.rest.providers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.Provider;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.AnnotationIntrospector;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.BeanDeserializerBuilder;
import com.fasterxml.jackson.databind.deser.BeanDeserializerModifier;
import com.fasterxml.jackson.databind.deser.SettableBeanProperty;
import com.fasterxml.jackson.databind.deser.std.CollectionDeserializer;
import com.fasterxml.jackson.databind.deser.std.MapDeserializer;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.BeanPropertyWriter;
import com.fasterxml.jackson.databind.ser.BeanSerializerModifier;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.fasterxml.jackson.databind.type.MapType;
import com.sun.jersey.core.provider.AbstractMessageReaderWriterProvider;
import com.welremex.quickbuild.SecretAwareString;
import com.welremex.quickbuild.annotation.Password;
import com.welremex.quickbuild.migration.VersionedDocument;
import com.welremex.quickbuild.rest.jackson.PasswordPropertyWriter;
import com.welremex.quickbuild.rest.jackson.RestAnnotationIntrospector;
import com.welremex.quickbuild.rest.jackson.SecretAwareStringSerializer;
import com.welremex.quickbuild.rest.jackson.SecretValueDeserializer;
import com.welremex.quickbuild.rest.jackson.VersionedDocumentCollectionDeserializer;
import com.welremex.quickbuild.rest.jackson.VersionedDocumentDeserializer;
import com.welremex.quickbuild.rest.jackson.VersionedDocumentMapDeserializer;
import com.welremex.quickbuild.rest.jackson.VersionedDocumentSerializer;

/**
 * Reads and writes REST entities as JSON. Many-to-one references are written as ids 
 * ({@link RestAnnotationIntrospector}), versioned documents as their beans, and password 
 * properties as secret values that are masked for non-administrators.
 */
@Provider
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class JsonProvider extends AbstractMessageReaderWriterProvider<Object> {

	/**
	 * Built once and shared by every read and write, so any change made to it later would affect
	 * all requests.
	 */
	public static final ObjectMapper mapper = newMapper();
	
	/**
	 * Mix-in target that makes Jackson see all fields of SecretValue, private ones included,
	 * without getters.
	 */
	@JsonAutoDetect(fieldVisibility=JsonAutoDetect.Visibility.ANY)
	private static abstract class FieldVisible {
	}
	
	private static ObjectMapper newMapper() {
		ObjectMapper mapper = new ObjectMapper();
		// RestAnnotationIntrospector is asked first, and the standard Jackson introspector decides
		// whatever it leaves open.
		mapper.setAnnotationIntrospector(AnnotationIntrospector.pair(
				new RestAnnotationIntrospector(), new JacksonAnnotationIntrospector()));
		// Unknown JSON fields are ignored instead of failing the request, and a bean with no
		// properties is written as an empty object instead of throwing.
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
		// Bean properties only, as in the XML: computed getters and transient caches need the engine's state.
		mapper.configure(MapperFeature.REQUIRE_SETTERS_FOR_GETTERS, true);
		// With this on, a transient field also removes the matching getter and setter from the
		// property.
		mapper.configure(MapperFeature.PROPAGATE_TRANSIENT_MARKER, true);
		mapper.addMixIn(PasswordPropertyWriter.SecretValue.class, FieldVisible.class);
		
		SimpleModule module = new SimpleModule("QuickbuildRest");
		module.addSerializer(VersionedDocument.class, new VersionedDocumentSerializer());
		module.addSerializer(SecretAwareString.class, new SecretAwareStringSerializer());
		// This covers a versioned document read as a single value; inside maps and collections,
		// the deserializer modifier below handles it.
		module.addDeserializer(VersionedDocument.class, new VersionedDocumentDeserializer());
		
		module.setSerializerModifier(new BeanSerializerModifier() {

			@Override
			public List<BeanPropertyWriter> changeProperties(SerializationConfig config, 
					BeanDescription beanDesc, List<BeanPropertyWriter> beanProperties) {
				List<BeanPropertyWriter> properties = new ArrayList<>();
				for (BeanPropertyWriter property: beanProperties) {
					Password password = property.getAnnotation(Password.class);
					// Only String properties get password handling; @Password on any other type
					// falls through to the ordinary writer below.
					if (password != null && property.getType().getRawClass() == String.class)
						properties.add(new PasswordPropertyWriter(property, password.confirmative()));
					else
						properties.add(new BeanPropertyWriter(property) {

							private static final long serialVersionUID = 1L;

							@Override
							public void serializeAsField(Object bean, JsonGenerator gen, SerializerProvider prov) throws Exception {
								// A getter that only works within a build (such as Step.getPath) leaves its property out.
								try {
									get(bean);
								} catch (Exception e) {
									// Returning here writes no key at all, so the client sees the
									// property as absent.
									return;
								}
								super.serializeAsField(bean, gen, prov);
							}
							
						});
				}
				return properties;
			}
			
		});
		
		module.setDeserializerModifier(new BeanDeserializerModifier() {

			@Override
			public BeanDeserializerBuilder updateBuilder(DeserializationConfig config, 
					BeanDescription beanDesc, BeanDeserializerBuilder builder) {
				// Password properties are collected first and replaced in a second loop, because
				// replacing them while iterating builder.getProperties() would change the
				// collection under the iterator.
				List<SettableBeanProperty> passwordProperties = new ArrayList<>();
				for (Iterator<SettableBeanProperty> it = builder.getProperties(); it.hasNext();) {
					SettableBeanProperty property = it.next();
					if (isPassword(beanDesc, property))
						passwordProperties.add(property);
				}
				for (SettableBeanProperty property: passwordProperties) {
					boolean confirmative = getPassword(beanDesc, property).confirmative();
					// The replacement keeps the property but reads its value through
					// SecretValueDeserializer; the true flag lets it overwrite the existing entry
					// of the same name.
					builder.addOrReplaceProperty(property.withValueDeserializer(
							new SecretValueDeserializer(confirmative)), true);
				}
				return builder;
			}

			@Override
			public JsonDeserializer<?> modifyMapDeserializer(DeserializationConfig config, MapType type, 
					BeanDescription beanDesc, JsonDeserializer<?> deserializer) {
				// Only maps whose value type is exactly VersionedDocument, such as Map<String,
				// VersionedDocument>, and that use Jackson's standard MapDeserializer are wrapped;
				// everything else passes through unchanged.
				if (type.getContentType().getRawClass() == VersionedDocument.class 
						&& deserializer instanceof MapDeserializer) {
					return new VersionedDocumentMapDeserializer((MapDeserializer) deserializer);
				} else {
					return deserializer;
				}
			}

			@Override
			public JsonDeserializer<?> modifyCollectionDeserializer(DeserializationConfig config, 
					CollectionType type, BeanDescription beanDesc, JsonDeserializer<?> deserializer) {
				// Collections follow the same rule: an exact VersionedDocument element type with
				// the standard CollectionDeserializer is wrapped, and anything else is returned as
				// is.
				if (type.getContentType().getRawClass() == VersionedDocument.class 
						&& deserializer instanceof CollectionDeserializer) {
					return new VersionedDocumentCollectionDeserializer((CollectionDeserializer) deserializer);
				} else {
					return deserializer;
				}
			}
			
		});
		
		// Registration copies the module's current serializers and modifiers into the mapper, so
		// it must come after they are all added.
		mapper.registerModule(module);
		return mapper;
	}
	
	/*
	 * @Password sits on the getter, while deserialization goes through the setter, so the 
	 * annotation is looked up on the getter of the property.
	 */
	private static Password getPassword(BeanDescription beanDesc, SettableBeanProperty property) {
		// Example: for a password annotated only on its getter, the setter-side lookup finds
		// nothing, so the loop matches the bean property of the same name and reads the annotation
		// from its getter. A property without a getter stays null.
		Password password = property.getAnnotation(Password.class);
		if (password == null) {
			for (com.fasterxml.jackson.databind.introspect.BeanPropertyDefinition definition: beanDesc.findProperties()) {
				if (definition.getName().equals(property.getName()) && definition.hasGetter()) {
					password = definition.getGetter().getAnnotation(Password.class);
					break;
				}
			}
		}
		return password;
	}
	
	private static boolean isPassword(BeanDescription beanDesc, SettableBeanProperty property) {
		// Non-String properties return false before any annotation lookup, which matches the
		// String-only rule used on output.
		return property.getType().getRawClass() == String.class && getPassword(beanDesc, property) != null;
	}
	
	private static boolean isJson(MediaType mediaType) {
		// Only type and subtype are compared, so parameters such as charset=UTF-8 still count as
		// JSON; a null media type does not.
		return mediaType != null 
				&& mediaType.getType().equals(MediaType.APPLICATION_JSON_TYPE.getType())
				&& mediaType.getSubtype().equals(MediaType.APPLICATION_JSON_TYPE.getSubtype());
	}
	
	@Override
	public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		// Types for which PlainProvider.isApplicable returns true are refused here, whatever the
		// media type.
		return !PlainProvider.isApplicable(type) && isJson(mediaType);
	}

	@Override
	public Object readFrom(Class<Object> type, Type genericType, Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, String> httpHeaders, InputStream entityStream) 
			throws IOException, WebApplicationException {
		// The generic type is preferred so element types such as List<Build> reach Jackson; the
		// raw class is the fallback when no generic type is given.
		return mapper.readValue(entityStream, mapper.constructType(genericType != null? genericType: type));
	}

	@Override
	public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return !PlainProvider.isApplicable(type) && isJson(mediaType);
	}

	@Override
	public void writeTo(Object t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType, 
			MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) 
			throws IOException, WebApplicationException {
		// A writer for the declared type, not the runtime class, lets generic element types drive
		// serialization.
		mapper.writerFor(mapper.constructType(genericType != null? genericType: type)).writeValue(entityStream, t);
	}
	
}
