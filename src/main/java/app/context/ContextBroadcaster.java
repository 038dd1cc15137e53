package app.context;

import checks.ParamChecks;

import android.content.Context;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class ContextBroadcaster {

	private final Set listeners = new CopyOnWriteArraySet<>();
	private volatile Context context;

	/**
	 * A listener added after setContext runs at once with the current context, then gets every
	 * later setContext call.
	 */
	public final void addListener(ContextListener listener) {
		ParamChecks.checkNotNull(listener, "listener");
		// The volatile field is read once, so a concurrent clearContext cannot null it between the
		// check and the call.
		Context context = this.context;
		if (context != null) {
			listener.onContextAvailable(context);
		}

		this.listeners.add(listener);
	}

	public final void clearContext() {
		this.context = null;
	}

	public final void setContext(Context context) {
		ParamChecks.checkNotNull(context, "context");
		this.context = context;
		for (ContextListener listener : (Set<ContextListener>) this.listeners) {
			listener.onContextAvailable(context);
		}

	}
}
