/*
 * Acts as XStream's object factory and field accessor while migration data is unmarshalled.
 * newInstance builds each listed builder, module and repository facade through its own constructor
 * and presets fields that the XML may omit. XStream only writes the fields it finds in the data,
 * so these presets survive wherever the data is silent. Any other type, and every field lookup,
 * read or write, is passed to the reflection provider that XStream judges best for the running
 * JVM.
 */
package com.welremex.quickbuild.migration.qb1;

import com.welremex.quickbuild.migration.qb1.facade.AccurevRepositoryFacade;
import com.welremex.quickbuild.migration.qb1.facade.AntBuilderFacade;
import com.welremex.quickbuild.migration.qb1.facade.BaseClearcaseRepositoryFacade;
import com.welremex.quickbuild.migration.qb1.facade.CommandBuilderFacade;
import com.welremex.quickbuild.migration.qb1.facade.CvsRepositoryFacade;
import com.welremex.quickbuild.migration.qb1.facade.DummyRepositoryFacade;
import com.welremex.quickbuild.migration.qb1.facade.FileSystemRepositoryFacade;
import com.welremex.quickbuild.migration.qb1.facade.Maven2BuilderFacade;
import com.welremex.quickbuild.migration.qb1.facade.MavenBuilderFacade;
import com.welremex.quickbuild.migration.qb1.facade.NAntBuilderFacade;
import com.welremex.quickbuild.migration.qb1.facade.PerforceRepositoryFacade;
import com.welremex.quickbuild.migration.qb1.facade.QuickBuildRepositoryFacade;
import com.welremex.quickbuild.migration.qb1.facade.RakeBuilderFacade;
import com.welremex.quickbuild.migration.qb1.facade.StarTeamModuleFacade;
import com.welremex.quickbuild.migration.qb1.facade.StarTeamRepositoryFacade;
import com.welremex.quickbuild.migration.qb1.facade.SvnModuleFacade;
import com.welremex.quickbuild.migration.qb1.facade.SvnRepositoryFacade;
import com.welremex.quickbuild.migration.qb1.facade.TemplatedPerforceRepositoryFacade;
import com.welremex.quickbuild.migration.qb1.facade.UCMClearcaseRepositoryFacade;
import com.welremex.quickbuild.migration.qb1.facade.VssRepositoryFacade;
import com.thoughtworks.xstream.converters.reflection.ReflectionProvider;
import com.thoughtworks.xstream.core.JVM;

import java.lang.reflect.Field;

public class Qb1ReflectionProvider implements ReflectionProvider {

	/**
	 * Picked once, when the class loads, through JVM.bestReflectionProvider. That provider may
	 * create objects without running constructors, so the facades below are built by hand to get
	 * their defaults.
	 */
	private static final ReflectionProvider deligation = new JVM().bestReflectionProvider();
	
	/**
	 * Matches on exact class identity. A subclass of a listed facade does not match and falls
	 * through to the delegate without these presets.
	 */
	public Object newInstance(Class type) {
		// Builder facades start with waitForFinishing true. A value in the data overrides it, and
		// a missing element leaves it true.
		if (type == AntBuilderFacade.class) {
			AntBuilderFacade facade = new AntBuilderFacade();
			facade.setWaitForFinishing(true);
			return facade;
		}
		
		if (type == NAntBuilderFacade.class) {
			NAntBuilderFacade facade = new NAntBuilderFacade();
			facade.setWaitForFinishing(true);
			return facade;
		}
		
		if (type == MavenBuilderFacade.class) {
			MavenBuilderFacade facade = new MavenBuilderFacade();
			facade.setWaitForFinishing(true);
			return facade;
		}
		
		if (type == Maven2BuilderFacade.class) {
			Maven2BuilderFacade facade = new Maven2BuilderFacade();
			facade.setWaitForFinishing(true);
			return facade;
		}
		
		if (type == CommandBuilderFacade.class) {
			CommandBuilderFacade facade = new CommandBuilderFacade();
			facade.setWaitForFinishing(true);
			return facade;
		}
		
		if (type == RakeBuilderFacade.class) {
			RakeBuilderFacade facade = new RakeBuilderFacade();
			facade.setWaitForFinishing(true);
			return facade;
		}
		
		// Module facades start with recursive processing turned on.
		if (type == StarTeamModuleFacade.class) {
			StarTeamModuleFacade facade = new StarTeamModuleFacade();
			facade.setRecursively(true);
			return facade;
		}
		
		if (type == SvnModuleFacade.class) {
			SvnModuleFacade facade = new SvnModuleFacade();
			facade.setRecursively(true);
			return facade;
		}
		
		// This repository gets more presets than the rest: compressed transfer and clean builds
		// are turned on, and label and checkout revision are cleared.
		if (type == QuickBuildRepositoryFacade.class) {
			QuickBuildRepositoryFacade facade = new QuickBuildRepositoryFacade();
			facade.setCompressDuringTransfer(true);
			// Setting null explicitly clears these fields even if the constructor assigned
			// something else. Values present in the data then overwrite the null.
			facade.setCheckoutRevision(null);
			facade.setLabel(null);
			facade.setBuildCleanly(true);
			return facade;
		}
		
		// The remaining repository facades share the same two presets. A new repository facade
		// type needs its own branch here, or it is created by the delegate with no presets.
		if (type == AccurevRepositoryFacade.class) {
			AccurevRepositoryFacade facade = new AccurevRepositoryFacade();
			facade.setLabel(null);
			facade.setCheckoutRevision(null);
			return facade;
		}
		
		if (type == BaseClearcaseRepositoryFacade.class) {
			BaseClearcaseRepositoryFacade facade = new BaseClearcaseRepositoryFacade();
			facade.setLabel(null);
			facade.setCheckoutRevision(null);
			return facade;
		}
		
		if (type == CvsRepositoryFacade.class) {
			CvsRepositoryFacade facade = new CvsRepositoryFacade();
			facade.setLabel(null);
			facade.setCheckoutRevision(null);
			return facade;
		}
		
		if (type == FileSystemRepositoryFacade.class) {
			FileSystemRepositoryFacade facade = new FileSystemRepositoryFacade();
			facade.setLabel(null);
			facade.setCheckoutRevision(null);
			return facade;
		}
		
		if (type == PerforceRepositoryFacade.class) {
			PerforceRepositoryFacade facade = new PerforceRepositoryFacade();
			facade.setLabel(null);
			facade.setCheckoutRevision(null);
			return facade;
		}
		
		if (type == UCMClearcaseRepositoryFacade.class) {
			UCMClearcaseRepositoryFacade facade = new UCMClearcaseRepositoryFacade();
			facade.setLabel(null);
			facade.setCheckoutRevision(null);
			return facade;
		}
		
		if (type == StarTeamRepositoryFacade.class) {
			StarTeamRepositoryFacade facade = new StarTeamRepositoryFacade();
			facade.setLabel(null);
			facade.setCheckoutRevision(null);
			return facade;
		}
		
		if (type == VssRepositoryFacade.class) {
			VssRepositoryFacade facade = new VssRepositoryFacade();
			facade.setLabel(null);
			facade.setCheckoutRevision(null);
			return facade;
		}
		
		if (type == TemplatedPerforceRepositoryFacade.class) {
			TemplatedPerforceRepositoryFacade facade = new TemplatedPerforceRepositoryFacade();
			facade.setLabel(null);
			facade.setCheckoutRevision(null);
			return facade;
		}
		
		if (type == SvnRepositoryFacade.class) {
			SvnRepositoryFacade facade = new SvnRepositoryFacade();
			facade.setLabel(null);
			facade.setCheckoutRevision(null);
			return facade;
		}
		
		if (type == DummyRepositoryFacade.class) {
			DummyRepositoryFacade facade = new DummyRepositoryFacade();
			facade.setLabel(null);
			facade.setCheckoutRevision(null);
			return facade;
		}

		// Fallback for every type not listed above. The object has whatever initial state the
		// delegate's instantiation gives it.
		return deligation.newInstance(type);
	}

	/**
	 * This and the methods below forward unchanged, so visiting, reading and writing fields behave
	 * exactly as in the delegate. Only instance creation is customized.
	 */
	public void visitSerializableFields(Object object, Visitor visitor) {
		deligation.visitSerializableFields(object, visitor);
	}

	public void writeField(Object object, String fieldName, Object value, Class definedIn) {
		deligation.writeField(object, fieldName, value, definedIn);
	}

	public Class getFieldType(Object object, String fieldName, Class definedIn) {
		return deligation.getFieldType(object, fieldName, definedIn);
	}

	public boolean fieldDefinedInClass(String fieldName, Class type) {
		return deligation.fieldDefinedInClass(fieldName, type);
	}

	public Field getField(Class definedIn, String fieldName) {
		return deligation.getField(definedIn, fieldName);
	}

	public Field getFieldOrNull(Class definedIn, String fieldName) {
		return deligation.getFieldOrNull(definedIn, fieldName);
	}

}
