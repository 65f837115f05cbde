/*
 * Lists the users who reacted to a post, read from the "Reactions" subcollection of that post's
 * document in the Firestore "orders" collection. The post id comes from the arguments. Once the
 * view exists, the fragment sets up the list and adapter, saves the activity's current title,
 * shows its own title and starts the query. A non-empty result is mapped to Reaction objects and
 * handed to the adapter; a failed or empty query shows a "no users" message. Destroying the view
 * puts the saved title back.
 */
package app.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.List;

import app.adapter.UserSearchAdapter;
import app.data.Reaction;
import project.iobird.menutium.R;
import project.iobird.menutiumandroid.controls.BasicActivity;
import project.iobird.menutiumandroid.models.StatefulRecyclerView;
import project.iobird.menutiumandroid.models.WrapContentLinearLayoutManager;

public class ReactionUsersFragment extends Fragment {

    public String postId;
    public StatefulRecyclerView recyclerView;
    public UserSearchAdapter adapter;
    public String title;

    /**
     * Only orderId goes into the arguments, under the "post_id" key that onViewCreated reads.
     */
    public static ReactionUsersFragment newInstance(String orderId, String title) {
        ReactionUsersFragment fragment = new ReactionUsersFragment();
        Bundle args = new Bundle();
        args.putString("post_id", orderId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_users_list, container, false);
    }

    @Override
    public void onDestroyView() {
        // Restores the title saved in onViewCreated; it stays null when no post id arrived.
        super.onDestroyView();
        if (getActivity() != null) {
        ((BasicActivity) getActivity()).setTitle(title);}
    }

    @Override
    public void onResume() {
        super.onResume();
        ((BasicActivity) getActivity()).showBackButton(true);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getArguments() != null && !getArguments().isEmpty() && getArguments().containsKey("post_id")) {
            postId = getArguments().getString("post_id");
        }

        // Without a post id nothing is set up: the list stays empty and the title is unchanged.
        if (postId != null) {
            recyclerView = view.findViewById(R.id.searchList);
            recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));


            adapter = new UserSearchAdapter(getContext(), null, FirebaseAuth.getInstance().getUid());
            recyclerView.setAdapter(adapter);
            if (getActivity() != null) {
                // Saved before being overwritten so onDestroyView can restore it.
                title = ((BasicActivity) getActivity()).getTitle().toString();
                ((BasicActivity) getActivity()).setTitle(R.string.people_who_reacted);
                loadReactions();
            }

        }

    }

    public final void loadReactions() {

        // Only exceptions thrown while starting the query land here; a query that fails later
        // reaches onReactionsLoaded as an unsuccessful task.
        try {
            FirebaseFirestore.getInstance().collection("orders").document(postId).collection("Reactions").get().addOnCompleteListener(this::onReactionsLoaded);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            // Any error while showing the message is ignored so the failure path cannot crash.
            try {
                if (getActivity() != null) {
                    ((BasicActivity) getActivity()).displayMessage(R.string.error_getting_users_list, R.color.red_message, 2000);
                }

            } catch (Exception ex) {

            }
        }

    }

    /**
     * An empty result is treated like a failure and shows the "no users" message. The adapter is
     * updated only when it exists and the mapped list is non-empty.
     */
    private void onReactionsLoaded(Task<QuerySnapshot> task) {
        if (task.isSuccessful() && task.getResult() != null && !task.getResult().isEmpty()) {
            List<Reaction> reactionsList = task.getResult().toObjects(Reaction.class);
            if (adapter != null && !reactionsList.isEmpty()) {
                adapter.setSourceUsers(reactionsList);
            }
        } else {
            if (getActivity() != null)
                ((BasicActivity) getActivity()).displayMessage(R.string.no_users, R.color.red_message, 2000);
        }
    }
}
