/*
 * Works the game's Share screen against the SMS Connection class, which prints every message it
 * sends; System.out is pointed at a buffer before each test, and the expected lines are searched
 * for by polling, since sending and receiving run on other threads. Messages from outside are
 * dropped as files into the port 50000 inbox, and the game must read each one, join them once the
 * last has come, and answer the shared number.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

// Sharing the game by SMS, and the messages that come back
public class SmsTest {
    /**
     * Gathers everything any thread prints during the test; the PrintStream flushes on each
     * println, so nothing waits in its buffer.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PrintStream out;

    @Before
    public void recordWhatIsPrinted() {
        out = System.out;
        System.setOut(new PrintStream(printed, true));
    }

    @After
    public void restore() {
        // Puts the real stream back even when the test failed, so later tests print normally.
        System.setOut(out);
    }

    private void waitFor(String text) {
        waitFor("", text);
    }

    // text printed after what was printed first: other phones' messengers may print too
    private void waitFor(String first, String text) {
        // Polls at most 20 times, half a second each, about ten seconds in all; while first is not
        // yet printed, indexOf gives -1, which String.indexOf treats as 0, so the whole buffer is
        // searched.
        for (int i = 0; i < 20 && printed.toString().indexOf(text, printed.toString().indexOf(first)) < 0; i++) {
            Phone.settle();
        }
        assertTrue(text + " in " + printed, printed.toString().indexOf(text, printed.toString().indexOf(first)) >= 0);
    }

    // main menu, Share, the number typed, Ok: screen 16
    private static Phone share(String number) throws Exception {
        Phone phone = new Phone("memory");
        phone.toMainMenu(false);
        // One UP from Time Achiever wraps to Share, the last item, at screen 15; the number goes
        // straight into the form's first field.
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        assertEquals(15, phone.midlet.screenId);
        ((TextField) ((Form) phone.current()).get(0)).setString(number);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(16, phone.midlet.screenId);
        return phone;
    }

    // a message from outside: a file moved whole into the stand-in's inbox folder of port 50000
    private static void arrive(String sender, String text) throws Exception {
        File inbox = new File(System.getProperty("sms.inbox"), "50000");
        inbox.mkdirs();
        // The file is written first beside the port folder and then renamed into it, so the
        // watcher only ever sees a finished file; the file name is the sender.
        File written = new File(inbox.getParentFile(), sender);
        FileOutputStream file = new FileOutputStream(written);
        file.write(text.getBytes("UTF-8"));
        file.close();
        written.renameTo(new File(inbox, sender));
    }

    @Test
    public void shareSendsTheInvitationOrFailsWithoutANumber() throws Exception {
        final StringBuffer requested = new StringBuffer();
        // Collects the text of every message the emulator shows, where the link that the right
        // soft key on screen 16 asks for appears.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable e) {
                requested.append(text);
            }
        });
        Phone phone = share("+5551234");
        phone.press(Phone.RIGHT_SOFT);
        assertTrue(requested.toString(), requested.toString().indexOf("http://localhost:8080/sizzlingcars") >= 0);
        phone.press(Phone.LEFT_SOFT);
        waitFor("SMS to +5551234: Play the thrilling game Sizzling Cars on your mobile."
                + " Compete with the racing cars and enjoy the exhilaration. Log on to http://localhost:8080/sizzlingcars");
        // After a sent invitation the game is back at screen 1.
        assertEquals(1, phone.midlet.screenId);

        // An empty number is refused by the SMS connection with an IOException, which the game
        // reports as a sending failure.
        phone = share("");
        phone.press(Phone.LEFT_SOFT);
        waitFor("message sending failure");
    }

    @Test
    public void messagesToPort50000AreCollectedUntilTheLastThenAnswered() throws Exception {
        Phone phone = share("+5559876");
        phone.press(Phone.LEFT_SOFT);
        waitFor("SMS to +5559876: Play");
        String[] parts = {"level 1,", "level 2~"};
        for (int i = 0; i < parts.length; i++) {
            // Each part must be read before the next arrives, so they are taken in order; distinct
            // sender names keep the files apart.
            arrive("+5550001-" + i, parts[i]);
            waitFor("MSG readed: " + parts[i]);
        }
        // Only the second part ends in '~', and the joined text is printed once it has come,
        // followed by the answer to the shared number.
        waitFor("level 1,level 2~");
        waitFor("SMS to +5559876: UPDATED");
    }

    // read, and the invitation still reported as sent
    @Test
    public void aMessageArrivingWhileTheInvitationIsSentIsRead() throws Exception {
        Phone phone = share("+5554321");
        phone.press(Phone.LEFT_SOFT);
        // Sent straight after the invitation, while its sending may still be under way.
        arrive("+5550002", "level 3,");
        waitFor("MSG readed: level 3,");
        // Searching only after the invitation's line keeps an earlier sent report from counting.
        waitFor("SMS to +5554321", "Messge sent");
    }
}
