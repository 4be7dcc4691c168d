/*
 * Watches lifecycle events for a SavedStateRegistry supplied at construction. On each event it
 * ignores the owner and event and only checks that the registry is non-null.
 */
package app.savedstate;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.savedstate.SavedStateRegistry;

import java.util.Objects;

public final class SavedStateRegistryObserver implements LifecycleEventObserver {
    public final SavedStateRegistry savedStateRegistry;

    public SavedStateRegistryObserver(SavedStateRegistry savedStateRegistry) {
        this.savedStateRegistry = savedStateRegistry;
    }

    @Override
    public final void onStateChanged(LifecycleOwner owner, Lifecycle.Event event) { Objects.requireNonNull(savedStateRegistry); }
}
