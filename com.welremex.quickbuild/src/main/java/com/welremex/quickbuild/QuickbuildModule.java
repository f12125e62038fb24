/*
 * Guice module that wires the application's services. It binds the plugin manager, the Hibernate
 * naming strategy and the Wicket servlet, filter and application to their implementations. The
 * SessionFactory comes from its provider as one shared singleton, and the servlet context handler
 * is fetched from the Quickbuild singleton. Methods marked @SessionAware are wrapped by
 * SessionInterceptor. A single EventBus is bound so that every consumer shares it.
 */
package com.welremex.quickbuild;

import com.google.common.eventbus.EventBus;
import com.google.inject.AbstractModule;
import com.google.inject.Provider;
import com.google.inject.Scopes;
import com.google.inject.matcher.AbstractMatcher;
import com.google.inject.matcher.Matchers;
import com.welremex.quickbuild.annotation.SessionAware;
import com.welremex.quickbuild.persistence.PersistenceNamingStrategy;
import com.welremex.quickbuild.persistence.SessionFactoryProvider;
import com.welremex.quickbuild.persistence.SessionInterceptor;
import com.welremex.quickbuild.pluginsupport.DefaultPluginManager;
import com.welremex.quickbuild.pluginsupport.PluginManager;
import com.welremex.quickbuild.web.MainFilter;
import com.welremex.quickbuild.web.MainServlet;
import com.welremex.quickbuild.web.WicketConfig;

import java.lang.reflect.Method;

import org.aopalliance.intercept.MethodInterceptor;
import org.apache.wicket.protocol.http.WebApplication;
import org.apache.wicket.protocol.http.WicketFilter;
import org.apache.wicket.protocol.http.WicketServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.NamingStrategy;

@SuppressWarnings("rawtypes")
public class QuickbuildModule extends AbstractModule {

	/**
	 * One bus per module instance; toInstance hands this same object to every injection point.
	 */
	private EventBus eventBus = new EventBus("QuickBuild Application");
	
	@Override
	protected void configure() {
		bind(PluginManager.class).to(DefaultPluginManager.class);
		bind(SessionFactory.class).toProvider(SessionFactoryProvider.class).in(Scopes.SINGLETON);
		bind(NamingStrategy.class).to(PersistenceNamingStrategy.class);
		bind(WicketServlet.class).to(MainServlet.class);
		bind(WicketFilter.class).to(MainFilter.class);
		bind(WebApplication.class).to(WicketConfig.class);
		// The anonymous provider is unscoped, so it runs on each injection rather than during
		// configure. The Quickbuild instance must therefore already have its servlet context when
		// a ServletContextHandler is first injected.
		bind(ServletContextHandler.class).toProvider(new Provider<ServletContextHandler>(){

			@Override
			public ServletContextHandler get() {
				return Quickbuild.getInstance().getServletContext();
			}
			
		});
		
        // Matches any class, but only non-synthetic methods that carry @SessionAware; all such
        // calls go through one shared SessionInterceptor instance.
        bindInterceptor(Matchers.any(),
                NoSyntheticMethodMatcher.INSTANCE.and(Matchers.annotatedWith(SessionAware.class)),
                new MethodInterceptor[]{new SessionInterceptor()});
        
		bind(EventBus.class).toInstance(eventBus);
	}
    
    /**
     * Stateless method matcher with a private constructor, used through INSTANCE and combined with
     * other matchers via and().
     */
    public static final class NoSyntheticMethodMatcher extends AbstractMatcher<Method> {
        public static final NoSyntheticMethodMatcher INSTANCE = new NoSyntheticMethodMatcher();

        private NoSyntheticMethodMatcher() {
        }

        @Override
        public boolean matches(Method method) {
            return !method.isSynthetic();
        }
    }   
    
}
