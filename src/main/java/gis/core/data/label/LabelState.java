package gis.core.data.label;

/**
 * Whether a layer's labels exist; value is the code kept in the preferences.
 */
public enum LabelState {
    NOT_PRESENT(0),
    PRESENT(1),
    LOCKED(2);

    public final int value;

    LabelState(int value) {
        this.value = value;
    }

    /**
     * An unknown code gives NOT_PRESENT.
     */
    public static LabelState fromCode(int value) {
        for (LabelState state : values()) {
            if (state.value == value) {
                return state;
            }
        }
        return NOT_PRESENT;
    }
}
