/*
 * Holds a reader's position in a publication (spine item index, fragment, keyword, optional CFI
 * and highlight flag, percentage) plus whether media overlay playback is on. set and clear handle
 * everything, while setLocation and clearLocation touch only the position fields and leave
 * mediaOverlayPlaying alone. The object can be written to and rebuilt from a Parcel, with the CFI
 * carried as its string form.
 */
package com.mitabex.epub.model;

import android.os.Parcel;
import android.os.Parcelable;

public class State implements android.os.Parcelable {

    public int itemrefIndex;
    public String fragment;
    public String keyword;
    public EpubCFI cfi;
    public boolean highlightCfi;
    public float percentage;

    public boolean mediaOverlayPlaying;

    /**
     * A null source resets everything to defaults, including mediaOverlayPlaying, rather than
     * throwing.
     */
    public void set(State state) {
        if (state == null) {
            clear();
        } else {
            setLocation(state);

            mediaOverlayPlaying = state.mediaOverlayPlaying;
        }
    }

    /**
     * Copies only the position fields. The cfi reference is shared with the source, not
     * duplicated. A null argument is not handled here.
     */
    public void setLocation(State state) {
        itemrefIndex = state.itemrefIndex;
        fragment = state.fragment;
        keyword = state.keyword;
        cfi = state.cfi;
        highlightCfi = state.highlightCfi;
        percentage = state.percentage;
    }

    public void clear() {
        clearLocation();
        mediaOverlayPlaying = false;
    }

    /**
     * Resets to the start of the first item: index 0, no fragment, keyword or CFI, and 0%
     * progress.
     */
    public void clearLocation() {
        itemrefIndex = 0;
        fragment = null;
        keyword = null;
        cfi = null;
        highlightCfi = false;
        percentage = 0.0f;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here must match the read order in createFromParcel exactly, since the parcel
     * carries no field names. Booleans go out as ints 1/0.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(itemrefIndex);
        out.writeString(fragment);
        out.writeString(keyword);
        // A null CFI is written as a null string, so the reader can tell that no CFI was set.
        out.writeString(cfi != null ? cfi.toString() : null);
        out.writeInt(highlightCfi ? 1 : 0);
        out.writeFloat(percentage);

        out.writeInt(mediaOverlayPlaying ? 1 : 0);
    }

    public static final Parcelable.Creator<State> CREATOR =
        new Parcelable.Creator<State>() {

            @Override
            public State[] newArray(int size) {
                return new State[size];
            }

            @Override
            public State createFromParcel(Parcel in) {
                final State state = new State();
                state.itemrefIndex = in.readInt();
                state.fragment = in.readString();
                state.keyword = in.readString();
                // If the CFI string fails to parse, the exception is swallowed and cfi stays null,
                // while the remaining fields are still read in order.
                final String cfiString = in.readString();
                if (cfiString != null) {
                    try {
                        state.cfi = new EpubCFI(cfiString);
                    } catch (EpubCFI.EpubCFIException e) {
                        // ignored
                    }
                }
                state.highlightCfi = (in.readInt() != 0);
                state.percentage = in.readFloat();

                state.mediaOverlayPlaying = (in.readInt() != 0);

                return state;
            }

        };

}
