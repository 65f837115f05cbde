/*
 * Reports a success status flag, or the Exception on failure.
 */
package project.iobird.menutiumandroid.RichLinkPreview;

public interface ViewListener {

    void onSuccess(boolean status);

    void onError(Exception e);
}
