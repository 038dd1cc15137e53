/*
 * Holds the current Context and passes it to OnContextAvailableListener callbacks. A listener
 * added while a context is stored is called at once with it, and each later setContext reaches
 * every registered listener; clearContext only forgets the context and tells no one.
 */
package app.context;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class ContextBroadcaster {

	/**
	 * A copy-on-write set, so setContext walks a snapshot while listeners are added, and adding an
	 * equal listener twice keeps one entry.
	 */
	private final Set listeners = new CopyOnWriteArraySet<>();
	private volatile Context context;

	public final void addListener(OnContextAvailableListener listener) {
		Intrinsics.checkNotNullParameter(listener, "listener");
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
		Intrinsics.checkNotNullParameter(context, "context");
		this.context = context;
		for (OnContextAvailableListener listener : (Set<OnContextAvailableListener>) this.listeners) {
			listener.onContextAvailable(context);
		}

	}
}
