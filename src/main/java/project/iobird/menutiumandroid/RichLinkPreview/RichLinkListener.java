/*
 * Reports a click with the clicked View and its MetaData.
 */
package project.iobird.menutiumandroid.RichLinkPreview;

import android.view.View;

public interface RichLinkListener {

    void onClicked(View view, MetaData metaData);
}
