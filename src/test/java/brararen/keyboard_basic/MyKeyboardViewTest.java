/*
 * Exercises MyKeyboardView as a bound input method under Robolectric. Before each test the service
 * is created, its input view is kept, and a fresh EditText is attached through startInput. Keys
 * are fed straight into onKey, and the main looper is idled after them. Results are read from the
 * field's text, the keyboard currently shown, the vibrator, posted notifications and the latest
 * alert dialog. The translate tests poll with await until background answers arrive.
 */
package brararen.keyboard_basic;

import static android.inputmethodservice.Keyboard.KEYCODE_DELETE;
import static android.inputmethodservice.Keyboard.KEYCODE_DONE;
import static android.inputmethodservice.Keyboard.KEYCODE_SHIFT;
import static brararen.keyboard_basic.MyKeyboardView.KEYCODE_TRANSKEY_LANG;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;

import com.memetix.mst.language.Language;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/** Drives the keyboard as Android does: Robolectric binds the service, an EditText gives the field. */
@RunWith(RobolectricTestRunner.class)
public class MyKeyboardViewTest {
    private MyKeyboardView service;
    /**
     * The view from onCreateInputView; codesOnScreen reads whichever keyboard it shows now, so
     * layout switches are visible through it.
     */
    private KeyboardView kv;
    private EditText field;
    private NotificationManager notices;
    /**
     * Notification title the tests expect under nid1 when no detection or translation comes back:
     * text no language matches, over-long text, or no target language picked yet.
     */
    private static final String HOUSTON = "Houston, we have a problem...";
    /**
     * Records every key event the service sends through the wrapped connection. It is never
     * cleared during a test, so a size of 1 in doneFiresSearchOrSendsEnter also proves the search
     * action sent no key.
     */
    private final List<KeyEvent> sentKeys = new ArrayList<>();

    @Before
    public void bindToField() {
        service = Robolectric.buildService(MyKeyboardView.class).create().get();
        kv = (KeyboardView) service.onCreateInputView();
        notices = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Every test starts on an empty field with no IME action, where Done is expected to send
        // Enter.
        focus(EditorInfo.IME_ACTION_UNSPECIFIED, "");
    }

    /**
     * Replaces the field on each call; startInput hands the service the new connection, so later
     * keys go only to this field.
     */
    private void focus(int action, String text) {
        field = new EditText(service);
        // A multi-line TextView adds IME_FLAG_NO_ENTER_ACTION to its EditorInfo, which would hide
        // the action the Done tests depend on.
        field.setSingleLine();
        field.setImeOptions(action);
        field.setText(text);
        // Caret at the end, so the text before the cursor is the whole text, which the translate
        // tests rely on.
        field.setSelection(text.length());
        // onCreateInputConnection fills this from the field's IME options, and the service
        // receives the same object.
        EditorInfo info = new EditorInfo();
        // With false the wrapper is not mutable; it forwards every call and only records
        // sendKeyEvent.
        InputConnection connection = new InputConnectionWrapper(field.onCreateInputConnection(info), false) {
            @Override
            public boolean sendKeyEvent(KeyEvent event) {
                sentKeys.add(event);
                return super.sendKeyEvent(event);
            }
        };
        ((InputMethod) service.onCreateInputMethodInterface()).startInput(connection, info);
    }

    private void keys(int... codes) {
        // Each code is passed both as the primary code and as the only entry of keyCodes.
        for (int code : codes) service.onKey(code, new int[] {code});
        // Runs work the service posted to the main thread before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Integer> codesOnScreen() {
        List<Integer> codes = new ArrayList<>();
        // Only the first code of each key is collected.
        for (Keyboard.Key key : kv.getKeyboard().getKeys()) codes.add(key.codes[0]);
        return codes;
    }

    private String title(int id) {
        Notification notice = shadowOf(notices).getNotification(id);
        // Gives null while nothing is posted, so await keeps polling instead of failing on a null
        // notification.
        return notice == null ? null : notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    /** Background tasks post their results to the main looper: idle it until the expected value shows. */
    private void await(String expected, Supplier<String> actual) throws InterruptedException {
        // Up to 200 rounds of 50 ms, about ten seconds; after that the assert reports the last
        // value seen.
        for (int i = 0; i < 200 && !expected.equals(actual.get()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(expected, actual.get());
    }

    @Test
    public void registeredAsInputMethod() {
        Intent intent = new Intent("android.view.InputMethod").setPackage(service.getPackageName());
        ServiceInfo info = service.getPackageManager()
                .queryIntentServices(intent, PackageManager.GET_META_DATA).get(0).serviceInfo;
        assertEquals(MyKeyboardView.class.getName(), info.name);
        assertEquals("android.permission.BIND_INPUT_METHOD", info.permission);
        // The android.view.im meta-data must point at R.xml.method for the system to load the
        // keyboard layout.
        assertEquals(R.xml.method, info.metaData.getInt("android.view.im"));
    }

    @Test
    public void showsLettersWithCapsOn() {
        assertTrue(codesOnScreen().containsAll(List.of((int) 'q', (int) 'm', KEYCODE_SHIFT, KEYCODE_DELETE, 4299,
                KEYCODE_TRANSKEY_LANG, 32, 323334, KEYCODE_DONE)));
        // Caps start on for a new field.
        assertTrue(kv.isShifted());
    }

    @Test
    public void typesCapitalOnceAndBuzzes() {
        keys('h', 'i');
        assertEquals("Hi", field.getText().toString());
        // Each key press vibrates for 7 ms.
        assertEquals(7, shadowOf(service.getSystemService(Vibrator.class)).getMilliseconds());
        // Shift stays pending across '1' and '.' and capitalises only the next letter, giving
        // "Hi1.A".
        keys(KEYCODE_SHIFT, '1', '.', 'a');
        assertEquals("Hi1.A", field.getText().toString());
    }

    @Test
    public void deleteAndShift() {
        // "Ab" after two letters, since caps apply to the first only; delete then leaves "A".
        keys('a', 'b', KEYCODE_DELETE);
        assertEquals("A", field.getText().toString());
        // Shift is used up by 'c'; pressing it twice toggles it on and off again, so 'd' stays
        // lower case: "ACd".
        keys(KEYCODE_SHIFT, 'c', KEYCODE_SHIFT, KEYCODE_SHIFT, 'd');
        assertEquals("ACd", field.getText().toString());
    }

    @Test
    public void modeAndSymbolKeysSwitchLayouts() {
        keys(4299);
        assertTrue(codesOnScreen().containsAll(List.of((int) '1', (int) '@', 4300, 4299, KEYCODE_DELETE, 32, KEYCODE_DONE)));
        keys(4300);
        assertTrue(codesOnScreen().containsAll(List.of((int) '~', 4300, 4299)));
        // The second layout that 4300 shows drops the digit row; pressing 4300 again restores it.
        assertFalse(codesOnScreen().contains((int) '1'));
        keys(4300);
        assertTrue(codesOnScreen().contains((int) '1'));
        keys(4299);
        assertTrue(codesOnScreen().contains((int) 'q'));
    }

    @Test
    public void doneFiresSearchOrSendsEnter() {
        focus(EditorInfo.IME_ACTION_SEARCH, "x");
        int[] fired = {0};
        field.setOnEditorActionListener((v, action, event) -> (fired[0] = action) != 0);
        keys(KEYCODE_DONE);
        assertEquals(EditorInfo.IME_ACTION_SEARCH, fired[0]);
        focus(EditorInfo.IME_ACTION_UNSPECIFIED, "x");
        keys(KEYCODE_DONE);
        // Only the Enter down event is sent; the search case before it sent nothing.
        assertEquals(1, sentKeys.size());
        assertEquals(KeyEvent.KEYCODE_ENTER, sentKeys.get(0).getKeyCode());
        assertEquals(KeyEvent.ACTION_DOWN, sentKeys.get(0).getAction());
    }

    @Test
    public void hidingReturnsToLettersWithCapsOnAndCancelsNotices() {
        keys('a', 4299);
        // Posted by hand so the test can check that hiding the window cancels it.
        notices.notify(service.nid1, new Notification());
        service.onWindowHidden();
        assertTrue(codesOnScreen().contains((int) 'q'));
        assertTrue(kv.isShifted());
        assertEquals(0, shadowOf(notices).size());
    }

    @Test
    public void languageKeyDetectsAndPicksTarget() throws Exception {
        focus(EditorInfo.IME_ACTION_UNSPECIFIED, "bonjour le monde");
        keys(KEYCODE_TRANSKEY_LANG);
        ShadowAlertDialog picker = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // One Language value is left out of the picker; items show in Language order, so index 2
        // is CATALAN.
        assertEquals(Language.values().length - 1, picker.getItems().length);
        assertEquals("ARABIC", picker.getItems()[0]);
        assertEquals("CHINESE SIMPLIFIED", picker.getItems()[3]);
        // Detection runs in the background and reports through a notification under nid1.
        await("FRENCH WAS DETECTED", () -> title(service.nid1));
        picker.clickOnItem(2);
        await("YOU SELECTED: CATALAN", () -> title(service.nid2));

        focus(EditorInfo.IME_ACTION_UNSPECIFIED, "xyzzy qwv");
        keys(KEYCODE_TRANSKEY_LANG);
        await(HOUSTON, () -> title(service.nid1));
    }

    @Test
    public void transKeyTranslatesTextBeforeCursorOrSelection() throws Exception {
        // 3600 characters; the expected failure leaves the field unchanged.
        String tooLong = "你好世界".repeat(900);
        focus(EditorInfo.IME_ACTION_UNSPECIFIED, tooLong);
        keys(323334);
        await(HOUSTON, () -> title(service.nid1));
        assertEquals(tooLong, field.getText().toString());
        notices.cancelAll();

        focus(EditorInfo.IME_ACTION_UNSPECIFIED, "good MORNING");
        keys(323334);
        await(HOUSTON, () -> title(service.nid1));
        assertEquals("good MORNING", field.getText().toString());

        // Picking item 2 sets Catalan as the target for the translate key.
        keys(KEYCODE_TRANSKEY_LANG);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        keys(323334);
        await("[ca] good MORNING", () -> field.getText().toString());
        // In "[ca] good MORNING", offsets 10 to 17 select "MORNING"; the expected result shows the
        // selection is lowercased and replaced, and the text before it is left alone.
        field.setSelection(10, 17);
        keys(323334);
        await("[ca] good [ca] morning", () -> field.getText().toString());
    }
}
