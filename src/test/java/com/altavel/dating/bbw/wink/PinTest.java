/*
 * Checks that pinning a chat contact to the top goes through the paid boost_top purchase and does
 * not pin while that purchase is left unfinished, and that a pin set from Bob's side can be
 * removed again. Alice and Bob like each other so Bob appears in Alice's contact list, while Bob's
 * own XMPP connection records the property names of what reaches him. The test reads Alice's list
 * through the row and topButton helpers, sends Bob's "top" message over XMPP, then unpins from
 * Alice's side and checks the list, the local chat database and what Bob received.
 */
package com.altavel.dating.bbw.wink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.altavel.dating.bbw.wink.chat.ConversationManager;
import com.altavel.dating.bbw.wink.dialog.BoostTopDialog;
import com.altavel.dating.bbw.wink.presentation.activity.HomeActivity;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PlayStore;

import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Pinning a conversation is the paid boost_top, which stays unpaid here; a pinned one is unpinned. */
@RunWith(StandinRunner.class)
public class PinTest {
    @After
    public void tearDown() {
        Host.closeAll();
    }

    @Test
    public void pinIsPaidAndUnpinWorks() throws Exception {
        // Offers boost_top as an in-app product at $2.49; store.flows records each purchase flow
        // the app launches.
        PlayStore store = PlayStore.install().sell("boost_top", BillingClient.ProductType.INAPP, "$2.49");
        String aliceToken = Host.member("j18.alice@example.com", "secret12", 2, "Alice");
        String bobToken = Host.member("j18.bob@example.com", "secret12", 1, "Bob");
        String alice = Host.uid(aliceToken), bob = Host.uid(bobToken);
        // Likes in both directions make the pair a match, which is what puts Bob in Alice's
        // contact list.
        Host.api(aliceToken, "search/action", "uid", bob, "option", "like");
        Host.api(bobToken, "search/action", "uid", alice, "option", "like");
        XMPPTCPConnection bobChat = Host.chat(bobToken, "secret12");
        List<String> atBob = new CopyOnWriteArrayList<>();
        // Records the element name of the first extension of each normal-type message reaching
        // Bob; the listener runs on the connection's own thread, hence a list that can be read
        // while it is being written.
        bobChat.addAsyncStanzaListener(s -> atBob.add(((Message) s).getExtensions().get(0).getElementName()), MessageTypeFilter.NORMAL);

        HomeActivity home = Host.signIn("j18.alice@example.com", "secret12");
        Host.tab(home, 2);
        RecyclerView list = home.findViewById(R.id.contact_list);
        // Polls until Bob's row is shown with its button reading "Top"; topButton yields null
        // while the row is absent, which just keeps the wait going.
        Host.waitUntil("Bob listed", () -> "Top".equals(topButton(list)));
        row(list).findViewById(R.id.contact_list_item_top_btn).performClick();
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer instanceof BoostTopDialog);
        TextView price = offer.findViewById(R.id.ok);
        assertTrue(price.getText().toString(), price.getText().toString().contains("$2.49"));
        // Clicking the priced button starts the purchase, which is never completed here, so the
        // checks below expect exactly one flow, an unchanged label and a top time of 0.
        price.performClick();
        Host.idle(0);
        assertEquals(List.of("boost_top"), store.flows);
        assertEquals("Top", topButton(list));
        assertEquals(0, ConversationManager.getInstance().getConversation(bob).getContact().getTopTime());

        Message top = new Message(JidCreate.from(alice + "@im.example"), Message.Type.normal);
        // The pin arrives from Bob as a "top" property holding the current time in milliseconds,
        // with his nickname alongside.
        top.addExtension(StandardExtensionElement.builder("top", "urn:xmpp:property").setText(String.valueOf(System.currentTimeMillis())).build());
        top.addExtension(StandardExtensionElement.builder("nickname", "urn:xmpp:property").setText("Bob").build());
        bobChat.sendStanza(top);
        Host.waitUntil("pinned by Bob", () -> "Untop".equals(topButton(list)));
        ShadowDialog.getLatestDialog().dismiss();

        row(list).findViewById(R.id.contact_list_item_top_btn).performClick();
        // The unpin click opens a confirmation whose ok button carries out the unpin.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        Host.idle(0);
        assertEquals("Top", topButton(list));
        assertEquals(0, BBWinkApp.getChatDatabase().getFriend(bob).getTopTime());
        Host.waitUntil("untop at Bob", () -> atBob.contains("untop"));
        // Bob must get an "untop" and no "top", because Alice's pin was never paid for and so was
        // never announced.
        assertTrue(atBob.toString(), !atBob.contains("top"));
    }

    /**
     * Bob's row is the one whose nickname view reads "Bob"; when no row matches, topButton treats
     * the result as absent.
     */
    private static View row(RecyclerView list) {
        return Host.row(list, R.id.contact_list_item_nickname, "Bob");
    }

    /**
     * Null when Bob's row is not in the list, otherwise the current label of its pin button.
     */
    private static String topButton(RecyclerView list) {
        View row = row(list);
        return row == null ? null : ((Button) row.findViewById(R.id.contact_list_item_top_btn)).getText().toString();
    }
}
