/*
 * Receives fetched MetaData through onData, or the failure through onError.
 */
package project.iobird.menutiumandroid.RichLinkPreview;

public interface ResponseListener {

    void onData(MetaData data);

    void onError(Exception e);
}
