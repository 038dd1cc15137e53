/*
 * Carries a parent view's saved state plus a map of named Bundles through a Parcel. writeToParcel
 * writes the parent state, then the entry count, then the keys as a string array and the Bundles
 * as a typed array. The parcel constructor reads the same items back in the same order and
 * rebuilds the map. CREATOR sends both creation paths to that constructor, passing the class
 * loader when one is given and null otherwise.
 */
package savedstate;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.collection.SimpleArrayMap;
import androidx.customview.view.AbsSavedState;

public class ExtendableSavedState extends AbsSavedState {

    public ExtendableSavedState(Parcelable superState) {
        super(superState);
        states = new SimpleArrayMap();
    }

    private ExtendableSavedState(Parcel source, ClassLoader loader) {
        super(source, loader);
        // The keys and Bundles are read as arrays sized by the count written first, so this order
        // must match writeToParcel exactly.
        int i = source.readInt();
        String[] keys = new String[i];
        source.readStringArray(keys);
        Bundle[] states = new Bundle[i];
        source.readTypedArray(states, Bundle.CREATOR);
        // The map is created with room for the count that was read.
        this.states = new SimpleArrayMap(i);
        for (int j = 0; j < i; j++) {
            this.states.put(keys[j], states[j]);
        }
    }

    public static final Parcelable.Creator<ExtendableSavedState> CREATOR =
            new Parcelable.ClassLoaderCreator() {
                @Override
                public ExtendableSavedState createFromParcel(Parcel source) {
                    return new ExtendableSavedState(source, null);
                }

                @Override
                public ExtendableSavedState createFromParcel(Parcel source, ClassLoader loader) {
                    return new ExtendableSavedState(source, loader);
                }

                @Override
                public ExtendableSavedState[] newArray(int size) {
                    return new ExtendableSavedState[size];
                }
            };
    /**
     * Callers put and read their own entries here; keys must be Strings and values Bundles,
     * because writeToParcel casts them to those types.
     */
    public final SimpleArrayMap states;

    @Override
    public String toString() {
        return "ExtendableSavedState{"
                + Integer.toHexString(System.identityHashCode(this))
                + " states="
                + states
                + "}";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        int size = states.size();
        dest.writeInt(size);
        String[] keys = new String[size];
        Bundle[] states = new Bundle[size];
        for (int i = 0; i < size; i++) {
            // keyAt and valueAt use the same index, which keeps each key lined up with its Bundle
            // for the reading side.
            keys[i] = (String) this.states.keyAt(i);
            states[i] = (Bundle) this.states.valueAt(i);
        }
        dest.writeStringArray(keys);
        dest.writeTypedArray(states, 0);
    }
}
