/*
 * Runs one conversation between Alice in the app and Bob on his own Smack connection. A listener
 * queues each chat message Bob receives. The test sends text, quick replies, an emoji, a picked
 * photo and a held-button voice note. After each send, received() takes the next queued message
 * and reports its msg_type and body. Bob then replies, and the test checks the screen, the
 * server's read mark and the chat database. Reopening the chat must show the whole conversation.
 */
package com.altavel.dating.bbw.wink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.altavel.dating.bbw.wink.model.ChatMessage;
import com.altavel.dating.bbw.wink.presentation.activity.ChatActivity;
import com.altavel.dating.bbw.wink.presentation.activity.HomeActivity;
import com.altavel.dating.bbw.wink.tool.FileUtils2;

import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import standin.Standins;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/** Chat with a match, both ways, through ChatActivity and the chat stand-in. */
@RunWith(StandinRunner.class)
public class ChatTest {
    /**
     * The queue passes messages between Smack's listener thread, which adds them, and the test
     * thread, which takes them in arrival order.
     */
    private final LinkedBlockingQueue<Message> got = new LinkedBlockingQueue<>();

    @After
    public void tearDown() {
        Host.closeAll();
    }

    @Test
    public void chatWithMatch() throws Exception {
        String bobToken = Host.member("j16.bob@example.com", "secret12", 1, "Bob");
        String aliceToken = Host.member("j16.alice@example.com", "secret12", 2, "Alice");
        String bob = Host.uid(bobToken), alice = Host.uid(aliceToken);
        Host.api(aliceToken, "search/action", "uid", bob, "option", "like");
        Host.api(bobToken, "search/action", "uid", alice, "option", "like");
        XMPPTCPConnection bobChat = Host.chat(bobToken, "secret12");
        // Only CHAT-type stanzas are queued, so other traffic on Bob's connection never reaches
        // received().
        bobChat.addAsyncStanzaListener(s -> got.add((Message) s), MessageTypeFilter.CHAT);

        HomeActivity home = Host.signIn("j16.alice@example.com", "secret12");
        Host.tab(home, 2);
        RecyclerView list = home.findViewById(R.id.contact_list);
        Host.waitUntil("Bob in the chat list", () -> Host.row(list, R.id.contact_list_item_nickname, "Bob") != null);
        Host.row(list, R.id.contact_list_item_nickname, "Bob").findViewById(R.id.contact_list_item_main_fr).performClick();
        ChatActivity chat = (ChatActivity) Host.next(home);

        ((EditText) chat.findViewById(R.id.et_chat)).setText("hello bob");
        Host.click(chat, R.id.send);
        // received() returns the msg_type value, a space, then the body; 1 is the type for text.
        assertEquals("1 hello bob", received());
        Host.click(chat, R.id.hi);
        Host.click(chat, R.id.see_you);
        // The quick-reply buttons send fixed texts, and the queue returns them in the order they
        // were clicked.
        assertEquals("1 Hi", received());
        assertEquals("1 See you", received());

        Host.click(chat, R.id.btn_face);
        // The pause lets the emoji panel appear before its views are searched.
        Host.idle(600);
        // find() is applied twice: first to reach the ViewPager inside the keyboard, then the
        // GridView inside that pager.
        GridView emoji = find(find(chat.findViewById(R.id.chat_message_keyboard), ViewPager.class), GridView.class);
        emoji.getChildAt(0).performClick();
        Host.click(chat, R.id.send);
        // An emoji picked from the grid is still sent as type 1 text.
        assertEquals("1 \uD83D\uDE00", received());

        // The permissions are granted in advance, so choosing a picture or recording opens no
        // permission request.
        Host.grant(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Host.click(chat, R.id.picbtn);
        Intent pick = Host.startedIntent(chat);
        File photo = new File(chat.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A 16x16 JPEG is written to the cache and returned as the picker's result with RESULT_OK,
        // as the picker would.
        Host.answer(chat, pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        String sentPhoto = received();
        // Only the type prefix 2 is checked, since the body of an image message is not fixed by
        // the test.
        assertTrue(sentPhoto, sentPhoto.startsWith("2 "));

        Host.click(chat, R.id.voicebtn);
        View voiceUp = chat.findViewById(R.id.voiceup);
        voiceUp.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Bytes are written at the audio_rec.amr path from FileUtils2 while the button is held, so
        // a file exists when the press ends.
        Files.write(FileUtils2.getImageFile("audio_rec.amr", chat).toPath(), "#!AMR\n".getBytes());
        // About three seconds pass between press and release, so the recording has a nonzero
        // length before it is sent.
        Host.idle(3000);
        voiceUp.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        Host.idle(600);
        String sentVoice = received();
        assertTrue(sentVoice, sentVoice.startsWith("3 "));

        Host.say(bobChat, alice, "hi alice");
        ListView messages = chat.findViewById(R.id.chat_message_list);
        Host.waitUntil("bob's message on screen", () -> shown(messages, "hi alice"));
        // An empty unread list from Bob to Alice means that showing his message also sent a read
        // mark.
        Host.waitUntil("read mark at the server", () -> Standins.chat().unread(bob, alice).isEmpty());
        List<ChatMessage> stored = BBWinkApp.getChatDatabase().getChatHistory(bob);
        assertTrue(stored.stream().anyMatch(m -> m.getMessage().equals("hello bob")));
        // The stored sender is checked because Bob's message must be saved as incoming, with his
        // uid as sender.
        assertTrue(stored.stream().anyMatch(m -> m.getMessage().equals("hi alice") && m.getSender().equals(bob)));

        chat.onBackPressed();
        Host.idle(0);
        Host.row(list, R.id.contact_list_item_nickname, "Bob").findViewById(R.id.contact_list_item_main_fr).performClick();
        ListView reopened = ((ChatActivity) Host.next(home)).findViewById(R.id.chat_message_list);
        Host.idle(0);
        // All four texts are found in the reopened chat, even though the test never reloads the
        // conversation itself.
        assertTrue(shown(reopened, "hello bob") && shown(reopened, "Hi") && shown(reopened, "See you") && shown(reopened, "hi alice"));
    }

    /**
     * Depth-first search that returns the view itself if it matches, else the first match among
     * its descendants, else null; the loop stops at once for views that are not ViewGroups.
     */
    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return (T) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * The waitUntil before take() means take() does not block once a message has arrived; with the
     * text message above this returns "1 hello bob".
     */
    private String received() throws InterruptedException {
        Host.waitUntil("a message at bob", () -> !got.isEmpty());
        Message m = got.take();
        StandardExtensionElement ext = m.getExtension("ext-info", "jabber:client");
        return ext.getFirstElement("msg_type").getText() + " " + m.getBody();
    }

    /**
     * Only ChatMessage items are compared, so adapter rows of any other type are skipped.
     */
    private static boolean shown(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof ChatMessage && text.equals(((ChatMessage) item).getMessage())) return true;
        }
        return false;
    }
}
