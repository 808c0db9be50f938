/*
 * Covers a signed-in client's messages: the incoming and outgoing lists, a single message with its
 * files and linked order, and writing an answer. Screens load their data from BookingServer
 * through the Screens helpers, and launches wrapped in whileServerHolds also check that loading
 * leaves the UI thread free. A message travels between screens as the string extra message_id and
 * a list kind as message_param_type. The answer flow uses them to return to the answered message,
 * and an outgoing message to return to the outgoing list.
 */
package com.obderel.webrecord;

import static com.obderel.webrecord.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The messages list, a message, and answering it. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    /**
     * Launches the message screen for an id with replies held, so its load must not block the UI
     * thread, and returns it once the reply is shown.
     */
    private static message openMessage(String id) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), message.class).putExtra("message_id", id);
        return whileServerHolds(() -> launch(intent));
    }

    /**
     * Collects every row's title, each ending with a newline, so contains and startsWith match
     * whole titles; rows A and B give A, newline, B, newline.
     */
    private static String titles(messages list) {
        ListView view = list.findViewById(R.id.messages_listview);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            titles.append(text(row(list, R.id.messages_listview, i), R.id.MessageListTitle)).append('\n');
        }
        return titles.toString();
    }

    @Test
    public void incomingAndOutgoingMessagesAreListed() throws Exception {
        signInClient();
        messages incoming = whileServerHolds(() -> launch(new Intent(RuntimeEnvironment.getApplication(), messages.class)));
        assertEquals("Входящие сообщения", ((Toolbar) view(incoming, R.id.toolbar)).getTitle().toString());
        // The incoming list shows received titles and none of the client's own.
        assertTrue(titles(incoming).contains("Результаты анализов\n"));
        assertFalse(titles(incoming).contains("Вопрос о подготовке"));
        View last = row(incoming, R.id.messages_listview, 1);
        assertEquals("Отправитель: Анна Смирнова",
                text(last, R.id.MessageListSender));

        // Tapping a row opens that message, with its id as the extra.
        tapRow(incoming, R.id.messages_listview, 1);
        assertEquals("21", next(incoming).getStringExtra("message_id"));

        // The toggle starts the same list screen for outgoing messages, whose label then offers
        // the way back to incoming.
        incoming.findViewById(R.id.ShowOutComing).performClick();
        messages outgoing = open(next(incoming));
        assertEquals("Исходящие сообщения", ((Toolbar) view(outgoing, R.id.toolbar)).getTitle().toString());
        assertEquals("Показать входящие", text(outgoing, R.id.ShowOutComing));
        assertTrue(titles(outgoing).contains("Вопрос о подготовке\n"));
    }

    @Test
    public void aNewUserHasNoMessages() throws Exception {
        // A fresh phone has no messages, so the empty text shows.
        signIn(newPhone());
        messages empty = open(messages.class);
        assertTrue(empty.findViewById(R.id.nomessages_txt).isShown());
    }

    @Test
    public void aMessageShowsItsTextFilesAndLinkedOrder() throws Exception {
        signInClient();
        message withFiles = openMessage("21");
        assertEquals("Результаты анализов", text(withFiles, R.id.message_title));
        assertEquals("Ваши результаты готовы, файлы во вложении.", text(withFiles, R.id.message_text).trim());
        // Message 21 has files but no linked order, so the order button stays hidden.
        assertFalse(withFiles.findViewById(R.id.ShowOrderFromMessage).isShown());
        assertEquals("Скачать analysis.pdf", text(row(withFiles, R.id.message_files, 0), R.id.DownloadButton));
        // Tapping a file row opens its download link in the browser with the record and file ids
        // and the username; only the start of the link is compared.
        tapRow(withFiles, R.id.message_files, 0);
        Intent download = next(withFiles);
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertTrue(download.getDataString().startsWith("https://booking-portal.example/clinic/index.php?"
                + "option=com_ttfsp&task=client_message.downloadfile&record_id=501&file_id=7&username=79001234567"));

        // Message 22 is incoming and linked to order 11, so it offers both an answer and the
        // order.
        message linked = openMessage("22");
        assertTrue(linked.findViewById(R.id.AnswerButton).isShown());
        linked.findViewById(R.id.ShowOrderFromMessage).performClick();
        assertEquals("11", next(linked).getStringExtra("order_id"));

        // Message 23 is the client's own: it gets the outgoing title, no answer button, and its
        // navigation icon returns to the outgoing list.
        message outgoing = openMessage("23");
        assertEquals("Исходящее сообщение", ((Toolbar) view(outgoing, R.id.toolbar)).getTitle().toString());
        assertFalse(outgoing.findViewById(R.id.AnswerButton).isShown());
        pressHome(outgoing);
        assertEquals("outcoming", next(outgoing).getStringExtra("message_param_type"));
    }

    @Test
    public void anAnswerIsSentAndShowsAmongOutgoing() throws Exception {
        signInClient();
        message reminder = openMessage("22");
        reminder.findViewById(R.id.AnswerButton).performClick();
        AnswerMessage answer = open(next(reminder));
        assertEquals("Ответ на 'Напоминание о приеме'", text(answer, R.id.message_title));

        // An empty answer is refused with a toast, and nothing starts.
        answer.SendMessage(null);
        assertEquals("Необходимо ввести текст сообщения", ShadowToast.getTextOfLatestToast());
        assertEquals(null, next(answer));

        ((EditText) view(answer, R.id.MessageSendText)).setText("Буду вовремя");
        // A send that cannot connect keeps the typed text, so the user can retry.
        whileSiteUnreachable(() -> answer.SendMessage(null));
        assertEquals("Что-то пошло не так, не удалось отправить сообщение", ShadowToast.getTextOfLatestToast());
        assertEquals("Буду вовремя", text(answer, R.id.MessageSendText));

        // A successful send returns to the answered message.
        whileServerHolds(() -> answer.SendMessage(null));
        assertEquals("Сообщение успешно отправлено!", ShadowToast.getTextOfLatestToast());
        assertEquals("22", next(answer).getStringExtra("message_id"));

        // The answer then comes first in the outgoing list, titled "Re:" followed by the original
        // title.
        messages outgoing = open(new Intent(RuntimeEnvironment.getApplication(), messages.class)
                .putExtra("message_param_type", "outcoming"));
        assertTrue(titles(outgoing).startsWith("Re: Напоминание о приеме\n"));

        // The navigation icon on the answer screen also leads back to the message it answers.
        pressHome(answer);
        Intent back = next(answer);
        assertEquals(message.class.getName(), back.getComponent().getClassName());
        assertEquals("22", back.getStringExtra("message_id"));
    }
}
