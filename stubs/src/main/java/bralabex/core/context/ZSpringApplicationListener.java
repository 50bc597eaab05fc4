/*
 * Replacement for the maker's bralabex.core.context.ZSpringApplicationListener (the core module
 * cannot be had), written from its callers. Registered by stubs' META-INF/spring.factories.
 */
package bralabex.core.context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;

/**
 * Calls each added {@link ContextRefreshEventListener} when the application context is refreshed;
 * a listener added after the refresh is called at once with that context.
 */
public class ZSpringApplicationListener implements ApplicationListener<ContextRefreshedEvent> {

	private static final List<ContextRefreshEventListener> listeners = new CopyOnWriteArrayList<>();

	private static volatile ApplicationContext context;

	public static void addListener(ContextRefreshEventListener listener) {
		listeners.add(listener);
		ApplicationContext ctx = context;
		if (ctx != null) {
			listener.postContextRefresh(ctx);
		}
	}

	/**
	 * @return the last refreshed root context, null before the first refresh
	 */
	public static ApplicationContext getContext() {
		return context;
	}

	@Override
	public void onApplicationEvent(ContextRefreshedEvent event) {
		ApplicationContext ctx = event.getApplicationContext();
		if (ctx.getParent() != null) {
			return;
		}
		context = ctx;
		for (ContextRefreshEventListener listener : listeners) {
			listener.postContextRefresh(ctx);
		}
	}
}
