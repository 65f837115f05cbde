/*
 * Checks model equality by how many items a HashSet keeps, that equals copes with models lacking
 * ids, that Region comparison can report differing regions as equal, and how a group discussion
 * builds its name. The last test runs AppRun.freshStart() and then AppRun.signIn(), so
 * FirebaseAuth has a uid to compare members against.
 */
package project.iobird.menutiumandroid.models;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import app.data.Region;
import project.iobird.menutiumandroid.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Equality, ordering and naming rules that lists, sets and the chat rest on. */
@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

    /**
     * Gives 1 for two items only when both equals and hashCode treat them as the same, because
     * HashSet checks both.
     */
    private static int distinct(Object... items) {
        return new HashSet<>(Arrays.asList(items)).size();
    }

    @Test
    public void equalModelsCountOnceInASet() {
        Order order1 = new Order(), order2 = new Order();
        order1.setOrderId("o1");
        order2.setOrderId("o1");
        Comment comment1 = new Comment(), comment2 = new Comment();
        comment1.setCommentId("c1");
        comment2.setCommentId("c1");
        Extra extra1 = new Extra(), extra2 = new Extra();
        extra1.setId("e1");
        extra2.setId("e1");

        assertEquals(1, distinct(new Region("lac", "tn"), new Region("lac", "tn")));
        assertEquals(1, distinct(order1, order2));
        assertEquals(1, distinct(comment1, comment2));
        assertEquals(1, distinct(extra1, extra2));
        // The two images differ in their first argument and share the URL, yet must count once, so
        // Image equality has to ignore that first argument.
        assertEquals(1, distinct(new Image("a", "https://img.example/1.png"), new Image("b", "https://img.example/1.png")));
        // Both discussions pass null for their last two arguments, so equals and hashCode must
        // cope with those nulls.
        assertEquals(1, distinct(new Discussion("d1", null, null), new Discussion("d1", null, null)));
    }

    @Test
    public void modelsWithoutIdsCompareWithoutThrowing() {
        DiscussionMessage unsent = new DiscussionMessage("hello", "u1");
        List<DiscussionMessage> shown = List.of(new DiscussionMessage("hello", "u1"));
        // Two messages with the same text and user, neither having an id, must not be equal, and
        // equals must not throw on the missing id.
        assertFalse(shown.contains(unsent));

        DrawerItemCategory sub1 = new DrawerItemCategory(), sub2 = new DrawerItemCategory();
        sub1.setName("Drinks");
        sub2.setName("Drinks");
        // Neither category has an id, only the same name, which is enough for them to be equal.
        assertTrue(sub1.equals(sub2));

        // Both the first and the second arguments differ, yet compareTo must return 0, not a sign.
        assertEquals(0, new Region("all-tn", "tn").compareTo(new Region("all-fr", "fr")));
    }

    @Test
    public void groupChatNameLeavesOutTheSignedInUser() throws Exception {
        AppRun.freshStart();
        AppRun.signIn();
        // The uid is read only after signIn, so it is the id the third member below must carry to
        // be left out.
        String me = com.google.firebase.auth.FirebaseAuth.getInstance().getUid();
        Discussion discussion = new Discussion();
        discussion.setDiscussionMembers(List.of(
                new DiscussionMember("u1", "Sami", "Ben", null),
                new DiscussionMember("u2", "Lina", "Haddad", null),
                new DiscussionMember(me, "Amira", "Trabelsi", null)));
        // Each remaining member shows as first name and last name with a space between, joined by
        // ", " in list order.
        assertEquals("Sami Ben, Lina Haddad", discussion.getDialogName());
    }
}
