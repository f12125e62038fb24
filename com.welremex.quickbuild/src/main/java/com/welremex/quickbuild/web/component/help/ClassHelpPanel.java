/*
 * Builds one page of script API help for a class: its name, its description, a superclass link,
 * links to its annotated implementations, and every annotated method with its return type,
 * parameter types and description. Each link to another class builds a new ClassHelpPanel and
 * swaps it into this panel's place through Ajax, passing this panel as "previous" so that "back"
 * can restore it. The chain of previous panels forms the back history, and "home" always returns
 * to the shared home container. Type names render through TypeFrag and SimpleTypeFrag; a
 * collection or map type also shows its element, key or value types.
 */
package com.welremex.quickbuild.web.component.help;

import com.welremex.quickbuild.annotation.ImplementationProvider;
import com.welremex.quickbuild.annotation.ScriptApi;
import com.welremex.quickbuild.bootstrap.Bootstrap;
import com.welremex.quickbuild.util.ClassUtils;
import com.welremex.quickbuild.util.Pair;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Fragment;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.springframework.util.StringUtils;

@SuppressWarnings("serial")
public class ClassHelpPanel extends Panel {
	
	/**
	 * Kept as a field because SimpleTypeFrag's links are built outside the constructor and need
	 * the home container to hand on to the panels they create.
	 */
	private WebMarkupContainer home;

	public ClassHelpPanel(String id, final Class<?> clazz, final WebMarkupContainer home, final Component previous) {
		super(id);
		
		this.home = home;
		
		// Needed so the panel has a DOM id and can be added to an AjaxRequestTarget when it is
		// swapped back in by a "back" link.
		setOutputMarkupId(true);
		
		add(new Label("className", clazz.getName()));
		
		add(new AjaxLink("home") {

			@Override
			public void onClick(AjaxRequestTarget target) {
				// The home container takes this panel's place in the tree and is re-rendered by
				// Ajax.
				ClassHelpPanel.this.replaceWith(home);
				target.add(home);
			}
			
		});
		
		add(new AjaxLink("back") {

			@Override
			public void onClick(AjaxRequestTarget target) {
				ClassHelpPanel.this.replaceWith(previous);
				target.add(previous);
			}
			
		});
		
		String description;
		
		// Classes without @ScriptApi get an empty description, which hides the label below; any
		// "$docroot" in the text is replaced with Bootstrap.docroot.
		ScriptApi scriptApi = clazz.getAnnotation(ScriptApi.class);
		if (scriptApi != null)
			description = StringUtils.replace(clazz.getAnnotation(ScriptApi.class).value(), "$docroot", 
					Bootstrap.docroot);
		else
			description = "";
		
		Label descriptionLabel = new Label("description", description); 
		if (description.trim().length() != 0)
			descriptionLabel.setVisible(true);
		else
			descriptionLabel.setVisible(false);

		// The annotation text is written out as raw HTML, so markup in @ScriptApi values renders
		// rather than showing as text.
		descriptionLabel.setEscapeModelStrings(false);
		add(descriptionLabel);
		
		AjaxLink link = new AjaxLink("superClassLink") {
			
			@Override
			public void onClick(AjaxRequestTarget target) {
				// Reuses this panel's id because replaceWith takes the same component id; the
				// superclass is only reachable when the link is enabled, which onConfigure allows
				// only for a superclass annotated with @ScriptApi.
				Panel newPanel = new ClassHelpPanel(
						id, 
						clazz.getSuperclass(), 
						home, 
						ClassHelpPanel.this);
				ClassHelpPanel.this.replaceWith(newPanel);
				target.add(newPanel);
			}
			
			@Override
			protected void onConfigure() {
				super.onConfigure();
				Class<?> superClass = clazz.getSuperclass();
				// Classes with no superclass, such as Object or interfaces, hide the link; an
				// unannotated superclass still shows its name but cannot be clicked.
				if (superClass != null) {
					setVisible(true);
					if (superClass.getAnnotation(ScriptApi.class) != null)
						setEnabled(true);
					else
						setEnabled(false);
				} else {
					setVisible(false);
				}
			}
			
		};

		// Falls back to an empty name when there is no superclass, the same case in which the link
		// is hidden.
		link.add(new Label("superClassLabel", 
				clazz.getSuperclass() != null ? clazz.getSuperclass().getName() : ""));
		add(link);
		
		// The detachable model rebuilds the sorted list on each request instead of keeping it with
		// the page; entries are ordered by fully qualified name.
		add(new ListView<Class<?>>("subClasses", new LoadableDetachableModel() {
			
			@Override
			protected Object load() {
				List<Class<?>> subClasses = new ArrayList<Class<?>>(getSubClasses(clazz));
				Collections.sort(subClasses, new Comparator<Class<?>>() {

					@Override
					public int compare(Class<?> class1, Class<?> class2) {
						return class1.getName().compareTo(class2.getName());
					}
					
				});
				return subClasses;
			}
			
		}) {

			@Override
			protected void populateItem(final ListItem<Class<?>> item) {
				item.add(new WebMarkupContainer("comma") {

					@Override
					protected void onConfigure() {
						super.onConfigure();
						// The separator shows before every entry except the first, so three
						// subclasses render as "A, B, C".
						setVisible(item.getIndex() != 0);
					}
					
				});
				final Class<?> subClass = item.getModelObject();
				item.add(new AjaxLink("link") {

					@Override
					public void onClick(AjaxRequestTarget target) {
						Panel newPanel = new ClassHelpPanel(
								id, subClass, 
								home, 
								ClassHelpPanel.this);
						ClassHelpPanel.this.replaceWith(newPanel);
						target.add(newPanel);
					}
					
				}.add(new Label("label", subClass.getName())));
			}

			@Override
			protected void onConfigure() {
				super.onConfigure();
				// The whole list is hidden when getSubClasses finds no annotated implementation.
				setVisible(!getModelObject().isEmpty());
			}
			
		});
		
		add(new ListView<Method>("methods", new LoadableDetachableModel() {
			
			@Override
			protected Object load() {
				List<Method> methods = new ArrayList<Method>();
				
				// a method overridden in a subclass hides the one declared in its 
				// superclass, so remember examined signatures and skip them.
				Set<String> examinedMethods = new HashSet<String>();
				// Walks from the class up through its superclasses, so a subclass's declaration of
				// a signature is seen first. For example, if B extends A and both declare foo(),
				// only B.foo is considered, and A.foo is skipped.
				for (Class<?> current = clazz; current != null; current = current.getSuperclass()) {
					for (Method method: current.getDeclaredMethods()) {
						String methodSignature = ClassUtils.getMethodSignature(method);
						if (!examinedMethods.contains(methodSignature)) {
							// The signature is marked as examined even when the method lacks
							// @ScriptApi, so an unannotated override also hides an annotated
							// method of the same signature higher up.
							if (method.getAnnotation(ScriptApi.class) != null)
								methods.add(method);
							examinedMethods.add(methodSignature);
						}
					}
				}
				
				// Sorted by name only; because Collections.sort is stable, overloads keep the
				// order in which the walk found them.
				Collections.sort(methods, new Comparator<Method>() {

					@Override
					public int compare(Method m1, Method m2) {
						return m1.getName().compareTo(m2.getName());
					}
					
				});
				return methods;
			}
			
		}) {

			@Override
			protected void populateItem(final ListItem<Method> item) {
				Method method = item.getModelObject();
				// Passes both the raw and the generic return type so TypeFrag can show a
				// collection's or map's type arguments.
				item.add(new TypeFrag("returnType", method.getReturnType(), method.getGenericReturnType()));
				item.add(new Label("name", method.getName()));

				item.add(new ListView<Pair<Class<?>, Type>>("params", new LoadableDetachableModel() {
					
					@Override
					protected Object load() {
						Method method = item.getModelObject();
						List<Pair<Class<?>, Type>> typeInfos = new ArrayList<Pair<Class<?>, Type>>();
						// Pairs each raw parameter class with its generic type at the same index.
						for (int i=0; i<method.getParameterTypes().length; i++) {
							Pair<Class<?>, Type> typeInfo = new Pair<Class<?>, Type>(
									method.getParameterTypes()[i], 
									method.getGenericParameterTypes()[i]);
							typeInfos.add(typeInfo);
						}
						return typeInfos;
					}
					
				}) {

					@Override
					protected void populateItem(final ListItem<Pair<Class<?>, Type>> item) {
						item.add(new WebMarkupContainer("comma") {

							@Override
							protected void onConfigure() {
								super.onConfigure();
								setVisible(item.getIndex() != 0);
							}
							
						});
						// Renders only the separator text, without its enclosing tag.
						item.get("comma").setRenderBodyOnly(true);
						Pair<Class<?>, Type> typeInfo = item.getModelObject();
						item.add(new TypeFrag("paramType", typeInfo.getFirst(), typeInfo.getSecond()));
						item.get("paramType").setRenderBodyOnly(true);
					}
					
				});
 				// Every method in this list passed the @ScriptApi check in load(), so the
 				// annotation is non-null here.
 				String description = StringUtils.replace(item.getModelObject().getAnnotation(ScriptApi.class).value(), 
 						"$docroot", Bootstrap.docroot);
 				Label descriptionLabel = new Label("description", description); 
 				descriptionLabel.setEscapeModelStrings(false);
 				item.add(descriptionLabel);
			}
			
		});
	}
	
	private Collection<Class<?>> getSubClasses(Class<?> clazz) {
		ImplementationProvider implementationProvider = clazz.getAnnotation(ImplementationProvider.class);
		Collection<Class<?>> implementations;
		if (implementationProvider != null) {
			// Void.class serves as the "no class given" value, in which case the static method is
			// looked up on the documented class itself.
			if (implementationProvider.clazz() != Void.class)
				clazz = implementationProvider.clazz();
			implementations = (Collection<Class<?>>) ClassUtils.invokeStaticMethod(clazz, implementationProvider.method());
		} else {
			implementations = ClassUtils.findImplementations(clazz, clazz);
		}
		
		// Removes entries in place through the iterator, so the collection returned by the
		// provider or by ClassUtils must support Iterator.remove.
		Iterator<Class<?>> it = implementations.iterator();
		while (it.hasNext()) {
			Class<?> implementation = it.next();
			if (implementation.getAnnotation(ScriptApi.class) == null)
				it.remove();
		}
		
		return implementations;
	}
	
	/**
	 * A type name rendered as a link to that type's help: enums open EnumHelpPanel, other types
	 * open ClassHelpPanel, and the new panel replaces the enclosing ClassHelpPanel.
	 */
	private class SimpleTypeFrag extends Fragment {
		
		public SimpleTypeFrag(String id, final Class<?> clazz) {
			super(id, "simpleTypeFrag", ClassHelpPanel.this);
			
			AjaxLink link = new AjaxLink("typeLink") {

				@Override
				public void onClick(AjaxRequestTarget target) {
					Panel newPanel;
					if (!clazz.isEnum()) {
						// The enclosing panel's id is used because the new panel takes its place
						// in the same parent.
						newPanel = new ClassHelpPanel(ClassHelpPanel.this.getId(), clazz, home, ClassHelpPanel.this);
					} else {
						newPanel = new EnumHelpPanel(ClassHelpPanel.this.getId(), clazz, home, ClassHelpPanel.this);
					}
					ClassHelpPanel.this.replaceWith(newPanel);
					target.add(newPanel);
				}
				
				@Override
				protected void onConfigure() {
					super.onConfigure();
					// Primitive, JDK and other unannotated types show as plain, disabled names;
					// only enums and @ScriptApi types can be clicked.
					setEnabled(clazz.isEnum() || clazz.getAnnotation(ScriptApi.class) != null);
				}
				
			};
			
			link.add(new Label("typeName", clazz.getName()));
			add(link);
		}
		
	}
	
	/**
	 * A type name, plus its type arguments when the generic type is a collection or a map. The
	 * markup for both cases lives in the enclosing panel's fragments.
	 */
	private class TypeFrag extends Fragment {
		
		public TypeFrag(String id, Class<?> clazz, Type type) {
			super(id, "typeFrag", ClassHelpPanel.this);
			
			add(new SimpleTypeFrag("type", clazz));
			
			// The collection check comes first; the map fragment is used only when both the key
			// type and the value type resolve.
			if (ClassUtils.getCollectionElementType(type) != null) {
				Fragment genericParamsFrag = new Fragment("genericParams", "collectionGenericParamsFrag", this);
				genericParamsFrag.add(new SimpleTypeFrag("elementType", 
						ClassUtils.getCollectionElementType(type)));
				add(genericParamsFrag);
			} else if (ClassUtils.getMapKeyType(type) != null && ClassUtils.getMapValueType(type) != null) {
				Fragment genericParamsFrag = new Fragment("genericParams", "mapGenericParamsFrag", this);
				genericParamsFrag.add(new SimpleTypeFrag("keyType", ClassUtils.getMapKeyType(type)));
				genericParamsFrag.add(new SimpleTypeFrag("valueType", ClassUtils.getMapValueType(type)));
				add(genericParamsFrag);
			} else {
				// An invisible placeholder still fills the "genericParams" slot, because the
				// fragment markup expects a component with that id.
				add(new WebMarkupContainer("genericParams").setVisible(false));
			}
		}
		
	}
	
}
