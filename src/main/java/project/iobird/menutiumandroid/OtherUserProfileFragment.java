/*
 * Creates a PostsFragment whose arguments carry both a scope and a user id, so the inherited code
 * loads that user's profile first.
 */
package project.iobird.menutiumandroid;

import android.os.Bundle;

public class OtherUserProfileFragment extends PostsFragment {

    public static OtherUserProfileFragment newInstance(String scope, String uid) {
        OtherUserProfileFragment fragment = new OtherUserProfileFragment();

        Bundle bundle = new Bundle();
        bundle.putString("KEY_SCOPE", scope);
        bundle.putString("KEY_UID", uid);
        fragment.setArguments(bundle);

        return fragment;
    }
}
