/*
 * Adapts Jackson to the persistence annotations. Members marked @Transient or @OneToMany are left
 * out of REST JSON. Members marked @ManyToOne are read through a ManyToOneDeserializer built for
 * the member's raw type, and other members fall back to the base introspector.
 */
package com.welremex.quickbuild.rest.jackson;

import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.AnnotationIntrospector;
import com.fasterxml.jackson.databind.introspect.Annotated;
import com.fasterxml.jackson.databind.introspect.AnnotatedMember;

import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Transient;

/**
 * We use this class to customize bean serialization/deserialization for restful services.
 *
 */
public class RestAnnotationIntrospector extends AnnotationIntrospector {

	@Override
	public Version version() {
		return Version.unknownVersion();
	}
	
	@Override
	public boolean hasIgnoreMarker(AnnotatedMember m) {
		// Skipping @OneToMany members keeps child collections out of the JSON, so an entity does
		// not pull in its children.
		return m.hasAnnotation(Transient.class) || m.hasAnnotation(OneToMany.class);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Object findSerializer(Annotated am) {
		if (am.hasAnnotation(ManyToOne.class))
			return new ManyToOneSerializer(am.getRawType());
		else
			return super.findDeserializer(am);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Object findDeserializer(Annotated am) {
		if (am.hasAnnotation(ManyToOne.class))
			return new ManyToOneDeserializer(am.getRawType());
		else
			return super.findDeserializer(am);
	}
	
}
