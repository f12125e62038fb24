/*
 * Wraps a dom4j document that holds a bean written by a shared XStream instance, with a
 * per-class-level version string on the root element, and rebuilds the bean from it after
 * migration. fromBean unwraps Hibernate proxies, marshals the bean and stamps the version from
 * MigrationHelper. toBean picks the bean class from the root element name or from the caller, runs
 * MigrationHelper on a deep clone, removes the version attribute and unmarshals. The shared
 * XStream writes nested documents as plain elements, marks password properties, writes referenced
 * entities as ids and skips one-to-many and many-to-many fields. The Document interface methods
 * delegate to the wrapped document.
 */
package com.welremex.quickbuild.migration;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.converters.collections.CollectionConverter;
import com.thoughtworks.xstream.converters.collections.MapConverter;
import com.thoughtworks.xstream.converters.reflection.ReflectionConverter;
import com.thoughtworks.xstream.converters.reflection.ReflectionProvider;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.io.xml.Dom4JReader;
import com.thoughtworks.xstream.io.xml.Dom4JWriter;
import com.thoughtworks.xstream.io.xml.XmlFriendlyNameCoder;
import com.thoughtworks.xstream.mapper.CannotResolveClassException;
import com.thoughtworks.xstream.mapper.Mapper;
import com.thoughtworks.xstream.mapper.MapperWrapper;
import com.welremex.quickbuild.annotation.Password;
import com.welremex.quickbuild.model.AbstractEntity;
import com.welremex.quickbuild.util.BeanUtils;
import com.welremex.quickbuild.util.ExceptionUtils;
import com.welremex.quickbuild.util.HibernateUtils;

import java.io.IOException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;

import org.dom4j.Attribute;
import org.dom4j.Branch;
import org.dom4j.Comment;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.DocumentType;
import org.dom4j.Element;
import org.dom4j.InvalidXPathException;
import org.dom4j.Node;
import org.dom4j.ProcessingInstruction;
import org.dom4j.QName;
import org.dom4j.Visitor;
import org.dom4j.XPath;
import org.hibernate.proxy.HibernateProxy;
import org.xml.sax.EntityResolver;

/**
 * A dom4j document holding the XStream form of a bean, with the bean's version in the "version"
 * attribute of the root element (one number per class level, see {@link MigrationHelper}). 
 * {@link #toBean()} migrates an older document to the current class version before it builds the
 * bean. All Document methods go to the wrapped document.
 * <p>
 * Inside other XStream data (entity fields, maps and lists of documents) a document is written
 * as its root element in place, and read back from any element carrying a "version" attribute.
 * An entity referred to by another entity is written as its id.
 */
public class VersionedDocument implements Document, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Root attribute with the version string; isDocumentElement also uses its mere presence to
	 * tell a nested document's element from an ordinary item.
	 */
	private static final String VERSION = "version";
	
	/**
	 * Converts between XStream's internal names and XML names, so elements read or written
	 * directly through dom4j get the same names XStream gives them; for example '$' in an inner
	 * class name becomes '_-' in XML.
	 */
	private static final XmlFriendlyNameCoder nameCoder = new XmlFriendlyNameCoder();
	
	/**
	 * Shared by every document and by MigrationHelper, which uses its reflection provider to
	 * create migrators without running a constructor, so its setup applies to every caller.
	 */
	public static XStream xstream = createXStream();
	
	/**
	 * Transient because Java serialization goes through writeReplace and SerializedForm as XML
	 * text, not through this field.
	 */
	private transient Document wrapped;
	
	public VersionedDocument() {
		// Starts with no root element, so getRootElement returns null and toBean returns null
		// until content is added.
		wrapped = DocumentHelper.createDocument();
	}
	
	public VersionedDocument(Document wrapped) {
		// The given document is kept as it is, not copied, so a change made through either object
		// shows in both.
		this.wrapped = wrapped;
	}
	
	/**
	 * The document gets a copy of the element as root, so the element stays where it is.
	 */
	public VersionedDocument(Element rootElement) {
		wrapped = DocumentHelper.createDocument();
		wrapped.setRootElement(rootElement.createCopy());
	}

	public Document getWrapped() {
		return wrapped;
	}

	public void setWrapped(Document wrapped) {
		// Later Document calls and toBean use the new document; nothing from the old one is kept.
		this.wrapped = wrapped;
	}

	private static XStream createXStream() {
		// wrapMapper is the XStream hook called while the instance is built, which is how
		// EntityAwareMapper gets into the mapper chain before any converter is created.
		XStream xstream = new XStream() {

			@Override
			protected MapperWrapper wrapMapper(MapperWrapper next) {
				return new EntityAwareMapper(next);
			}
			
		};
		// Lets XStream read classes in com.welremex packages and their subpackages; '**' matches
		// across package levels.
		xstream.allowTypesByWildcard(new String[] {"com.welremex.**"});
		// XStream annotations on bean classes, such as aliases, are processed the first time each
		// class is met.
		xstream.autodetectAnnotations(true);
		// This mapper already includes EntityAwareMapper, so converters built from it skip the
		// same fields and use the same class names.
		Mapper mapper = xstream.getMapper();
		xstream.registerConverter(new DocumentConverter());
		// Registered after XStream's defaults at the same normal priority, so these converters are
		// tried ahead of the built-in collection and map converters for the types they accept.
		xstream.registerConverter(new DocumentAwareCollectionConverter(mapper));
		xstream.registerConverter(new DocumentAwareMapConverter(mapper));
		// At very low priority this is the fallback for beans no other converter claims, and,
		// registered later, it is chosen over XStream's own reflection converter at that priority.
		xstream.registerConverter(new SecretMarkingConverter(mapper, xstream.getReflectionProvider()), 
				XStream.PRIORITY_VERY_LOW);
		// Entities get a second SecretMarkingConverter wrapped in EntityConverter; at normal
		// priority EntityConverter is chosen ahead of the fallback for any AbstractEntity
		// subclass.
		xstream.registerConverter(new EntityConverter(new SecretMarkingConverter(mapper, xstream.getReflectionProvider()), 
				xstream.getReflectionProvider()));
		return xstream;
	}
	
	/**
	 * Serializes the bean with {@link #xstream} and stamps the current version of its class.
	 */
	public static VersionedDocument fromBean(Object bean) {
		VersionedDocument dom = new VersionedDocument();
		// Unwraps the proxy so the entity's own fields are written and the version is computed for
		// the entity class, not the generated proxy class.
		if (bean instanceof HibernateProxy)
			bean = ((HibernateProxy) bean).getHibernateLazyInitializer().getImplementation();
		// A null bean gives a document with no root element and no version.
		if (bean != null) {
			xstream.marshal(bean, new Dom4JWriter(dom.getWrapped()));
			// Added after marshalling, on the root XStream produced; for example, a class with 2
			// migrate methods below a superclass with 5 gets version "5.2".
			dom.getRootElement().addAttribute(VERSION, MigrationHelper.getVersion(bean.getClass()));
		}
		return dom;
	}
	
	public static VersionedDocument fromXML(String xml) {
		try {
			return new VersionedDocument(DocumentHelper.parseText(xml));
		} catch (DocumentException e) {
			// Parse errors leave as unchecked exceptions, so callers need no throws clause.
			throw ExceptionUtils.wrapAsUnchecked(e);
		}
	}
	
	public String toXML() {
		return wrapped.asXML();
	}
	
	/**
	 * Text of the named child of the root element, or null if there is no such child.
	 */
	public String getValue(String name) {
		// Needs a root element; only its direct children are searched, and the first child with
		// that name is used.
		Element element = getRootElement().element(name);
		if (element != null)
			return element.getText();
		else
			return null;
	}
	
	/**
	 * Sets the text of the named child of the root element, adding the child if missing. A null
	 * value removes the child, as XStream writes no element for a null property.
	 */
	public void setValue(String name, String value) {
		// Needs a root element; like getValue, this works on the first direct child with the given
		// name.
		Element element = getRootElement().element(name);
		if (value != null) {
			if (element == null)
				element = getRootElement().addElement(name);
			element.setText(value);
		} else if (element != null) {
			// detach takes the child out of the root, so the property is absent and reads back as
			// null.
			element.detach();
		}
	}
	
	/**
	 * Builds the bean and checks it against its bean validation constraints.
	 */
	public void validate() {
		// Migrates a copy as toBean does, so an old document can be checked without being changed;
		// a document with no root passes null on.
		BeanUtils.validate(toBean());
	}
	
	public Object toBean() {
		return toBean(null, null);
	}
	
	public Object toBean(MigrationListener listener) {
		return toBean(listener, null);
	}
	
	/**
	 * Migrates a copy of this document to the current version of the bean class and builds the
	 * bean from it. This document itself is not changed. 
	 * 
	 * @param listener
	 * 			told with the bean if the document had to be migrated; may be null
	 * @param beanClass
	 * 			class of the bean; null to take it from the root element name. If the root element
	 * 			names neither this class nor a subclass of it, it is read as this class
	 */
	public Object toBean(MigrationListener listener, Class<?> beanClass) {
		// A document without a root element gives null and never calls the listener.
		Element rootElement = getRootElement();
		if (rootElement == null)
			return null;
		
		Class<?> rootClass;
		try {
			// Element names are in XML form, so they are decoded before the mapper turns aliases
			// and class names back into a class; a root named with '_-' decodes to '$' first.
			rootClass = xstream.getMapper().realClass(nameCoder.decodeNode(rootElement.getName()));
		} catch (CannotResolveClassException e) {
			// An unknown root name is accepted only when the caller supplies the class, which then
			// decides the type.
			if (beanClass == null)
				throw e;
			rootClass = null;
		}
		
		// Migrate methods edit the document in place, so they get a deep clone and this document
		// stays unchanged.
		VersionedDocument copy = new VersionedDocument((Document) wrapped.clone());
		Element copyRoot = copy.getRootElement();
		// The root's class is kept when it is the requested class or a subclass of it; otherwise,
		// including an unresolved root name, the root is renamed to the requested class. Example:
		// asking for Base with root SubOfBase keeps SubOfBase; with root Unrelated the root is
		// renamed to Base.
		if (beanClass == null || rootClass != null && beanClass.isAssignableFrom(rootClass)) {
			beanClass = rootClass;
		} else {
			// serializedClass applies aliases and encodeNode makes the result a valid XML name,
			// the reverse of the decoding above.
			copyRoot.setName(nameCoder.encodeNode(xstream.getMapper().serializedClass(beanClass)));
		}
		
		// Read from the copy after any renaming; a document without the attribute counts as
		// current and skips migration.
		String version = copyRoot.attributeValue(VERSION);
		boolean migrated = false;
		if (version != null) {
			// The version numbers must match the class levels of beanClass; the migrate methods
			// get the copy as their context and may rewrite it.
			migrated = MigrationHelper.migrate(version, beanClass, copy);
			// Looked up on the copy again because a migrate method may have replaced the root
			// element or dropped the attribute, hence the null check.
			Attribute versionAttribute = copy.getRootElement().attribute(VERSION);
			if (versionAttribute != null)
				copy.getRootElement().remove(versionAttribute);
		}
		
		// Nested documents, entities, collections and maps are read back by the converters
		// registered in createXStream.
		Object bean = xstream.unmarshal(new Dom4JReader(copy.getWrapped()));
		// The listener is told only when at least one migrate method ran, not merely because a
		// version was present.
		if (migrated && listener != null)
			listener.afterMigration(bean);
		return bean;
	}
	
	/********************** serialization ********************/
	
	private Object writeReplace() throws ObjectStreamException {
		// The whole document travels as XML text, version attribute included, so a document read
		// back this way can still be migrated.
		return new SerializedForm(wrapped.asXML());
	}
	
	/**
	 * Java and Hessian serialization carry the document as XML text.
	 */
	private static class SerializedForm implements Serializable {
		
		private static final long serialVersionUID = 1L;
		
		private final String xml;
		
		SerializedForm(String xml) {
			this.xml = xml;
		}
		
		private Object readResolve() throws ObjectStreamException {
			// readResolve makes deserialization return a VersionedDocument parsed from the text in
			// place of this holder.
			return fromXML(xml);
		}
		
	}

	/********************** XStream support ********************/
	
	private static void writeElement(HierarchicalStreamWriter writer, Element element) {
		// Names are decoded here so that the writer's own name encoding produces the stored names
		// again rather than encoding them twice.
		writer.startNode(nameCoder.decodeNode(element.getName()));
		for (Object each: element.attributes()) {
			Attribute attribute = (Attribute) each;
			writer.addAttribute(nameCoder.decodeAttribute(attribute.getName()), attribute.getValue());
		}
		// Leaf elements carry their text, and an empty leaf stays an empty element; an element
		// with children writes only the children.
		if (element.elements().isEmpty()) {
			if (element.getText().length() != 0)
				writer.setValue(element.getText());
		} else {
			for (Object child: element.elements())
				writeElement(writer, (Element) child);
		}
		writer.endNode();
	}
	
	/**
	 * Reads the element the reader is at (with its children) into a new dom4j element.
	 */
	private static Element readElement(HierarchicalStreamReader reader) {
		// Encodes names back to dom4j form, the mirror of writeElement, so a round trip keeps
		// element names unchanged.
		Element element = DocumentHelper.createElement(nameCoder.encodeNode(reader.getNodeName()));
		for (int i=0; i<reader.getAttributeCount(); i++)
			element.addAttribute(nameCoder.encodeAttribute(reader.getAttributeName(i)), reader.getAttribute(i));
		// Text is kept only for elements with no child elements, matching what writeElement
		// writes.
		String text = reader.getValue();
		if (reader.hasMoreChildren()) {
			while (reader.hasMoreChildren()) {
				// Each moveDown is paired with moveUp, so the reader ends on this element where
				// the caller's own moveUp expects it.
				reader.moveDown();
				element.add(readElement(reader));
				reader.moveUp();
			}
		} else if (text != null) {
			element.setText(text);
		}
		return element;
	}
	
	private static VersionedDocument readDocument(HierarchicalStreamReader reader) {
		Document document = DocumentHelper.createDocument();
		// The element becomes the root of a fresh document, keeping whatever version attribute it
		// carried.
		document.setRootElement(readElement(reader));
		return new VersionedDocument(document);
	}
	
	private static boolean isDocumentElement(HierarchicalStreamReader reader) {
		// Any item element with a version attribute is read as a document, so an ordinary
		// collection or map item must not carry an attribute of that name.
		return reader.getAttribute(VERSION) != null;
	}
	
	/**
	 * A document held in a property: its root element is written inside the property element.
	 */
	private static class DocumentConverter implements Converter {

		@SuppressWarnings("rawtypes")
		@Override
		public boolean canConvert(Class type) {
			// Matches only this exact class, not subclasses.
			return type == VersionedDocument.class;
		}

		@Override
		public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
			Element rootElement = ((VersionedDocument) source).getRootElement();
			// A document with no root writes nothing inside the property element, which unmarshal
			// turns back into an empty document.
			if (rootElement != null)
				writeElement(writer, rootElement);
		}

		@Override
		public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
			// The property element's single child, if any, is the document root; after moveUp the
			// reader is back on the property element.
			if (reader.hasMoreChildren()) {
				reader.moveDown();
				VersionedDocument dom = readDocument(reader);
				reader.moveUp();
				return dom;
			} else {
				return new VersionedDocument();
			}
		}
		
	}
	
	/**
	 * Documents in a collection are written as their root elements instead of under an element
	 * named after this class.
	 */
	private static class DocumentAwareCollectionConverter extends CollectionConverter {

		public DocumentAwareCollectionConverter(Mapper mapper) {
			super(mapper);
		}

		@Override
		protected void writeItem(Object item, MarshallingContext context, HierarchicalStreamWriter writer) {
			// A document without a root falls through to normal item writing.
			if (item instanceof VersionedDocument && ((VersionedDocument) item).getRootElement() != null)
				writeElement(writer, ((VersionedDocument) item).getRootElement());
			else
				super.writeItem(item, context, writer);
		}

		@Override
		protected Object readItem(HierarchicalStreamReader reader, UnmarshallingContext context, Object current) {
			if (isDocumentElement(reader))
				return readDocument(reader);
			else
				return super.readItem(reader, context, current);
		}
		
	}
	
	/**
	 * Applies the item handling of DocumentAwareCollectionConverter to the keys and values
	 * MapConverter passes through these hooks.
	 */
	private static class DocumentAwareMapConverter extends MapConverter {

		public DocumentAwareMapConverter(Mapper mapper) {
			super(mapper);
		}

		@Override
		protected void writeItem(Object item, MarshallingContext context, HierarchicalStreamWriter writer) {
			if (item instanceof VersionedDocument && ((VersionedDocument) item).getRootElement() != null)
				writeElement(writer, ((VersionedDocument) item).getRootElement());
			else
				super.writeItem(item, context, writer);
		}

		@Override
		protected Object readItem(HierarchicalStreamReader reader, UnmarshallingContext context, Object current) {
			if (isDocumentElement(reader))
				return readDocument(reader);
			else
				return super.readItem(reader, context, current);
		}
		
	}
	
	/**
	 * Writes the fields of a bean as ReflectionConverter does, and marks the element of a string
	 * property whose getter has @Password with attribute secret="true": the XML REST provider
	 * masks such elements for non-administrators, and so do exports clearing passwords.
	 */
	private static class SecretMarkingConverter extends ReflectionConverter {

		/**
		 * marshallField gets no writer, so the writer of the bean being marshalled is kept here
		 * per thread.
		 */
		private static final ThreadLocal<HierarchicalStreamWriter> currentWriter = new ThreadLocal<>();
		
		private static final Map<Field, Boolean> secretFields = new ConcurrentHashMap<>();
		
		public SecretMarkingConverter(Mapper mapper, ReflectionProvider reflectionProvider) {
			super(mapper, reflectionProvider);
		}

		@Override
		public void marshal(Object original, HierarchicalStreamWriter writer, MarshallingContext context) {
			// The previous writer is restored in finally, so after a nested bean finishes, the
			// outer bean's fields use the outer writer again.
			HierarchicalStreamWriter previous = currentWriter.get();
			currentWriter.set(writer);
			try {
				super.marshal(original, writer, context);
			} finally {
				currentWriter.set(previous);
			}
		}

		@Override
		protected void marshallField(MarshallingContext context, Object newObj, Field field) {
			// ReflectionConverter starts the field's element before calling marshallField, so the
			// attribute lands on the property element; only String values are marked.
			if (newObj instanceof String && isSecret(field))
				currentWriter.get().addAttribute("secret", "true");
			super.marshallField(context, newObj, field);
		}
		
		private static boolean isSecret(Field field) {
			Boolean secret = secretFields.get(field);
			if (secret == null) {
				secret = false;
				// Bean getter naming: field "password" gives "getPassword". getMethods lists
				// public methods, inherited ones included, so a non-public getter never marks the
				// field.
				String getterName = "get" + Character.toUpperCase(field.getName().charAt(0)) + field.getName().substring(1);
				for (Method method: field.getDeclaringClass().getMethods()) {
					if (method.getName().equals(getterName) && method.getParameterTypes().length == 0 
							&& method.getAnnotation(Password.class) != null)
						secret = true;
				}
				// Both outcomes are cached, so each field's getters are scanned at most once per
				// thread race; a race computes the same answer.
				secretFields.put(field, secret);
			}
			return secret;
		}
		
	}
	
	/**
	 * An entity is written with all its fields, but an entity it refers to (a many-to-one
	 * property) only as the id, which is how the export files and the import read them. The
	 * one-to-many sides are left out (see {@link EntityAwareMapper}).
	 */
	private static class EntityConverter implements Converter {

		/**
		 * Set while an entity's own fields are converted, so any entity met below it is treated as
		 * a reference; cleared with remove because the check is for null.
		 */
		private static final ThreadLocal<Boolean> inEntity = new ThreadLocal<>();
		
		private final Converter entityFieldsConverter;
		
		private final ReflectionProvider reflectionProvider;
		
		public EntityConverter(Converter entityFieldsConverter, ReflectionProvider reflectionProvider) {
			this.entityFieldsConverter = entityFieldsConverter;
			this.reflectionProvider = reflectionProvider;
		}
		
		@SuppressWarnings("rawtypes")
		@Override
		public boolean canConvert(Class type) {
			return type != null && AbstractEntity.class.isAssignableFrom(type);
		}

		@Override
		public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
			if (inEntity.get() == null) {
				// The fields of a Hibernate proxy are those of its target.
				if (source instanceof HibernateProxy)
					source = ((HibernateProxy) source).getHibernateLazyInitializer().getImplementation();
				inEntity.set(true);
				try {
					// Uses a separate SecretMarkingConverter rather than this converter, so the
					// entity's fields go through reflection.
					entityFieldsConverter.marshal(source, writer, context);
				} finally {
					inEntity.remove();
				}
			} else {
				// A referenced entity becomes just its id as element text; one without an id
				// leaves the element empty.
				Long id = HibernateUtils.getId((AbstractEntity) source);
				if (id != null)
					writer.setValue(id.toString());
			}
		}

		@Override
		public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
			// Mirrors marshal: the outermost entity is read field by field, entities inside it as
			// ids.
			if (inEntity.get() == null) {
				inEntity.set(true);
				try {
					return entityFieldsConverter.unmarshal(reader, context);
				} finally {
					inEntity.remove();
				}
			} else {
				// Creates a bare instance of the declared type without a constructor, holding only
				// the id; text " 42 " gives id 42, empty text leaves the id unset.
				AbstractEntity entity = (AbstractEntity) reflectionProvider.newInstance(context.getRequiredType());
				String id = reader.getValue();
				if (id != null && id.trim().length() != 0)
					entity.setId(Long.valueOf(id.trim()));
				return entity;
			}
		}
		
	}
	
	/**
	 * Leaves out the one-to-many and many-to-many sides of entities (they are stored by the
	 * other side) and names Hibernate proxies and interpolator subclasses after the class they extend.
	 */
	private static class EntityAwareMapper extends MapperWrapper {

		/**
		 * Keyed by "ClassName.field"; a field that cannot be found counts as written.
		 */
		private final Map<String, Boolean> serializedMembers = new ConcurrentHashMap<>();
		
		public EntityAwareMapper(Mapper wrapped) {
			super(wrapped);
		}

		@SuppressWarnings("rawtypes")
		@Override
		public String serializedClass(Class type) {
			// Proxies and CGLIB-enhanced classes take their superclass's name, so the stored
			// element names the entity class and can be resolved on reading.
			if (type != null && (HibernateProxy.class.isAssignableFrom(type) || type.getName().contains("$$EnhancerByCGLIB$$")))
				return super.serializedClass(type.getSuperclass());
			else
				return super.serializedClass(type);
		}

		@SuppressWarnings("rawtypes")
		@Override
		public boolean shouldSerializeMember(Class definedIn, String fieldName) {
			// Fields whose names start with CGLIB$ are never written.
			if (fieldName.startsWith("CGLIB$"))
				return false;
			if (definedIn != null && AbstractEntity.class.isAssignableFrom(definedIn)) {
				String key = definedIn.getName() + "." + fieldName;
				Boolean serialized = serializedMembers.get(key);
				if (serialized == null) {
					serialized = true;
					try {
						// definedIn is the class that declares the field, so getDeclaredField
						// looks only there.
						Field field = definedIn.getDeclaredField(fieldName);
						serialized = field.getAnnotation(OneToMany.class) == null 
								&& field.getAnnotation(ManyToMany.class) == null;
					} catch (NoSuchFieldException e) {
					}
					serializedMembers.put(key, serialized);
				}
				if (!serialized)
					return false;
			}
			// Members not dropped here still go through the wrapped mapper, which can omit them as
			// well.
			return super.shouldSerializeMember(definedIn, fieldName);
		}
		
	}
	
	/********************** org.dom4j.Document by delegation ********************/

	@Override
	public Element getRootElement() {
		return wrapped.getRootElement();
	}

	@Override
	public void setRootElement(Element rootElement) {
		wrapped.setRootElement(rootElement);
	}

	@Override
	public Document addComment(String comment) {
		wrapped.addComment(comment);
		// Returns this wrapper rather than the wrapped document, so chained calls stay on the
		// wrapper; the other add methods returning Document do the same.
		return this;
	}

	@Override
	public Document addProcessingInstruction(String target, String text) {
		wrapped.addProcessingInstruction(target, text);
		return this;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Document addProcessingInstruction(String target, Map data) {
		wrapped.addProcessingInstruction(target, data);
		return this;
	}

	@Override
	public Document addDocType(String name, String publicId, String systemId) {
		wrapped.addDocType(name, publicId, systemId);
		return this;
	}

	@Override
	public DocumentType getDocType() {
		return wrapped.getDocType();
	}

	@Override
	public void setDocType(DocumentType docType) {
		wrapped.setDocType(docType);
	}

	@Override
	public EntityResolver getEntityResolver() {
		return wrapped.getEntityResolver();
	}

	@Override
	public void setEntityResolver(EntityResolver entityResolver) {
		wrapped.setEntityResolver(entityResolver);
	}

	@Override
	public String getXMLEncoding() {
		return wrapped.getXMLEncoding();
	}

	@Override
	public void setXMLEncoding(String encoding) {
		wrapped.setXMLEncoding(encoding);
	}

	@Override
	public Node node(int index) throws IndexOutOfBoundsException {
		return wrapped.node(index);
	}

	@Override
	public int indexOf(Node node) {
		return wrapped.indexOf(node);
	}

	@Override
	public int nodeCount() {
		return wrapped.nodeCount();
	}

	@Override
	public Element elementByID(String elementID) {
		return wrapped.elementByID(elementID);
	}

	@Override
	public List<Node> content() {
		return wrapped.content();
	}

	@Override
	public Iterator<Node> nodeIterator() {
		return wrapped.nodeIterator();
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void setContent(List content) {
		wrapped.setContent(content);
	}

	@Override
	public void appendContent(Branch branch) {
		wrapped.appendContent(branch);
	}

	@Override
	public void clearContent() {
		wrapped.clearContent();
	}

	@Override
	public List<ProcessingInstruction> processingInstructions() {
		return wrapped.processingInstructions();
	}

	@Override
	public List<ProcessingInstruction> processingInstructions(String target) {
		return wrapped.processingInstructions(target);
	}

	@Override
	public ProcessingInstruction processingInstruction(String target) {
		return wrapped.processingInstruction(target);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void setProcessingInstructions(List listOfPIs) {
		wrapped.setProcessingInstructions(listOfPIs);
	}

	@Override
	public Element addElement(String name) {
		// The element goes straight into the wrapped document, so it shows in toXML and toBean.
		return wrapped.addElement(name);
	}

	@Override
	public Element addElement(QName qname) {
		return wrapped.addElement(qname);
	}

	@Override
	public Element addElement(String qualifiedName, String namespaceURI) {
		return wrapped.addElement(qualifiedName, namespaceURI);
	}

	@Override
	public boolean removeProcessingInstruction(String target) {
		return wrapped.removeProcessingInstruction(target);
	}

	@Override
	public void add(Node node) {
		wrapped.add(node);
	}

	@Override
	public void add(Comment comment) {
		wrapped.add(comment);
	}

	@Override
	public void add(Element element) {
		wrapped.add(element);
	}

	@Override
	public void add(ProcessingInstruction pi) {
		wrapped.add(pi);
	}

	@Override
	public boolean remove(Node node) {
		return wrapped.remove(node);
	}

	@Override
	public boolean remove(Comment comment) {
		return wrapped.remove(comment);
	}

	@Override
	public boolean remove(Element element) {
		return wrapped.remove(element);
	}

	@Override
	public boolean remove(ProcessingInstruction pi) {
		return wrapped.remove(pi);
	}

	@Override
	public void normalize() {
		wrapped.normalize();
	}

	@Override
	public boolean supportsParent() {
		return wrapped.supportsParent();
	}

	@Override
	public Element getParent() {
		return wrapped.getParent();
	}

	@Override
	public void setParent(Element parent) {
		wrapped.setParent(parent);
	}

	@Override
	public Document getDocument() {
		// Returns whatever the wrapped document returns, not this wrapper.
		return wrapped.getDocument();
	}

	@Override
	public void setDocument(Document document) {
		wrapped.setDocument(document);
	}

	@Override
	public boolean isReadOnly() {
		return wrapped.isReadOnly();
	}

	@Override
	public boolean hasContent() {
		return wrapped.hasContent();
	}

	@Override
	public String getName() {
		return wrapped.getName();
	}

	@Override
	public void setName(String name) {
		wrapped.setName(name);
	}

	@Override
	public String getText() {
		return wrapped.getText();
	}

	@Override
	public void setText(String text) {
		wrapped.setText(text);
	}

	@Override
	public String getStringValue() {
		return wrapped.getStringValue();
	}

	@Override
	public String getPath() {
		return wrapped.getPath();
	}

	@Override
	public String getPath(Element context) {
		return wrapped.getPath(context);
	}

	@Override
	public String getUniquePath() {
		return wrapped.getUniquePath();
	}

	@Override
	public String getUniquePath(Element context) {
		return wrapped.getUniquePath(context);
	}

	@Override
	public String asXML() {
		return wrapped.asXML();
	}

	@Override
	public void write(Writer writer) throws IOException {
		wrapped.write(writer);
	}

	@Override
	public short getNodeType() {
		return wrapped.getNodeType();
	}

	@Override
	public String getNodeTypeName() {
		return wrapped.getNodeTypeName();
	}

	@Override
	public Node detach() {
		return wrapped.detach();
	}

	@Override
	public List<Node> selectNodes(String xpathExpression) {
		return wrapped.selectNodes(xpathExpression);
	}

	@Override
	public Object selectObject(String xpathExpression) {
		return wrapped.selectObject(xpathExpression);
	}

	@Override
	public List<Node> selectNodes(String xpathExpression, String comparisonXPathExpression) {
		return wrapped.selectNodes(xpathExpression, comparisonXPathExpression);
	}

	@Override
	public List<Node> selectNodes(String xpathExpression, String comparisonXPathExpression, boolean removeDuplicates) {
		return wrapped.selectNodes(xpathExpression, comparisonXPathExpression, removeDuplicates);
	}

	@Override
	public Node selectSingleNode(String xpathExpression) {
		return wrapped.selectSingleNode(xpathExpression);
	}

	@Override
	public String valueOf(String xpathExpression) {
		return wrapped.valueOf(xpathExpression);
	}

	@Override
	public Number numberValueOf(String xpathExpression) {
		return wrapped.numberValueOf(xpathExpression);
	}

	@Override
	public boolean matches(String xpathExpression) {
		return wrapped.matches(xpathExpression);
	}

	@Override
	public XPath createXPath(String xpathExpression) throws InvalidXPathException {
		return wrapped.createXPath(xpathExpression);
	}

	@Override
	public Node asXPathResult(Element parent) {
		return wrapped.asXPathResult(parent);
	}

	@Override
	public void accept(Visitor visitor) {
		wrapped.accept(visitor);
	}

	/**
	 * A new VersionedDocument holding a deep copy of the wrapped document.
	 */
	@Override
	public Object clone() {
		return new VersionedDocument((Document) wrapped.clone());
	}

	@Override
	public String toString() {
		// Same text as toXML and asXML.
		return wrapped.asXML();
	}
	
}
