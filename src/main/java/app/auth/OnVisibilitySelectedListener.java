package app.auth;

/**
 * Told which audience the user chose for an order: "public" or "private".
 */
public interface OnVisibilitySelectedListener {
    void onVisibilitySelected(String scope);
}
