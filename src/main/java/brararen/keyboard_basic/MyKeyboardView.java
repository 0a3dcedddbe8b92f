/*
 * Implements an Android input method that shows a letter page and two symbol pages in one
 * KeyboardView, commits typed keys to the focused editor, and adds two keys that call an online
 * translation library. onCreateInputView builds the view and registers the service as its own key
 * listener. onKey then dispatches every key code, updating the shared caps and keyboardstate
 * fields, which onWindowHidden resets. The language key runs detection on a background AsyncTask
 * and opens a picker that stores an index in intlang. The translate key later reads intlang in
 * translateText on another AsyncTask and writes the result back through the input connection on
 * the main thread, with outcomes reported as notifications.
 */
package brararen.keyboard_basic;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v7.app.NotificationCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.memetix.mst.detect.Detect;
import com.memetix.mst.language.Language;
import com.memetix.mst.translate.Translate;

import java.util.Arrays;
import java.util.Objects;

public class MyKeyboardView extends InputMethodService implements KeyboardView.OnKeyboardActionListener {
    /**
     * These are compared with primaryCode in onKey, so they must equal the codes the layout gives
     * those keys.
     */
    static final int KEYCODE_TRANSKEY_LANG=945332;
    private static final int KEYCODE_MODE_CHANGE = 4299;
    private static final int KEYCODE_TRANSKEY = 323334;
    private static final int KEYCODE_SYM_CHANGE = 4300;
    /**
     * The one view for every page; onKey and onWindowHidden dereference it, so both rely on
     * onCreateInputView having run first.
     */
    private KeyboardView kv;
    /**
     * Starts true so the first letter typed is capitalised; the default branch of onKey clears it
     * after one letter, giving a one-shot shift, while the shift key toggles it.
     */
    private boolean caps = true;
    Keyboard normalKeyBoard;
    Keyboard symbolKeyBoard1;
    Keyboard symbolKeyBoard2;
    /**
     * Holds one of the R.integer mode ids; the same ids are passed as the Keyboard modeId, so the
     * xml layout loads the rows tagged for that page.
     */
    private int keyboardstate = R.integer.keyboard_normal;
    /**
     * nid1 is shared by the error and detection notices, so each new one replaces the previous;
     * nid2 is used only for the language-picked notice.
     */
    int nid1 = 1561;
    int nid2 = 1562;
    /**
     * Android vibration patterns alternate wait and vibrate times in milliseconds, so
     * {500,500,500,500} waits 500, vibrates 500, pauses 500 and vibrates 500 again.
     */
    long [] vibrationhouston = {500,500,500,500};
    long [] vibrationdetected = {300,300};
    long [] vibrationselected = {150,150,150,150};
    /**
     * Index into languages used as the translation target; it stays 0 until a language is picked,
     * so translation before any pick targets the first Language value.
     */
    int intlang;
    /**
     * The enum order fixes the indices that GetAllValues, the picker offset and intlang all rely
     * on.
     */
    Language[] languages = Language.values();
    /**
     * This callback and the other empty ones are required by OnKeyboardActionListener; all key
     * handling happens in onKey.
     */
    @Override
    public void onPress(int primaryCode) {


    }


    @Override
    public View onCreateInputView() {
        // Inflated with no parent because the input method service attaches the returned view to
        // its own window.
        kv = (KeyboardView) getLayoutInflater().inflate(R.layout.keyboard, null);
        normalKeyBoard = new Keyboard(this, R.xml.qwerty, R.integer.keyboard_normal);
        kv.setKeyboard(normalKeyBoard);
        kv.setOnKeyboardActionListener(this);
        // The keyboard's shift flag only changes labels after invalidateAllKeys redraws them.
        normalKeyBoard.setShifted(caps);
        kv.invalidateAllKeys();
        return kv;
    }
    @Override
    public void onWindowHidden() {

        // Returns the next shown keyboard to the letter page with caps on, and cancelAll clears
        // this app's posted notifications.
        keyboardstate=R.integer.keyboard_normal;
        kv.setKeyboard(normalKeyBoard);
        caps = true;
        normalKeyBoard.setShifted(caps);
        kv.invalidateAllKeys();
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancelAll();
    }


    /**
     * Maps a key code to a system sound: 10 is the newline character and 32 is space; any other
     * code plays the standard click.
     */
    private void playClick(int keyCode) {
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        switch (keyCode) {
            case Keyboard.KEYCODE_DELETE:
                am.playSoundEffect(AudioManager.FX_KEYPRESS_DELETE);
                break;
            case 10:
                am.playSoundEffect(AudioManager.FX_KEYPRESS_RETURN);
                break;
            case 32:
                am.playSoundEffect(AudioManager.FX_KEYPRESS_SPACEBAR);
                break;
            default:
                am.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD);
        }
    }

    /**
     * Makes network calls, so it is only run from doInBackground. The field is read when the task
     * runs, not when the key was pressed; the source language is auto-detected and the target is
     * languages[intlang].
     */
    public String translateText() throws Exception {
        Translate.setClientId("YOUR_CLIENT_ID");
        Translate.setClientSecret("YOUR_CLIENT_SECRET");
        String transtext = null;
        // The selection is translated if there is one, otherwise up to 9999999 characters before
        // the cursor.
        if (getCurrentInputConnection().getSelectedText(InputConnection.GET_TEXT_WITH_STYLES)!= null){
            transtext = Translate.execute(getCurrentInputConnection().getSelectedText(InputConnection.GET_TEXT_WITH_STYLES).toString(), Language.AUTO_DETECT, languages[intlang]);
        } else {
            // The whole text before the cursor is sent; onPostExecute matches this by deleting up
            // to 999999999 characters before the cursor and committing the translation in their
            // place.
            transtext = Translate.execute(getCurrentInputConnection().getTextBeforeCursor(9999999, InputConnection.GET_TEXT_WITH_STYLES).toString(), Language.AUTO_DETECT, languages[intlang]);
        }
        return transtext;
    }

    /**
     * Picks its text the same way as translateText and returns the English name in upper case, so
     * a language named "French" becomes "FRENCH" and is shown as "FRENCH WAS DETECTED"; exceptions
     * reach the caller, which turns them into null.
     */
    public String langDetected() throws Exception{
        Translate.setClientId("YOUR_CLIENT_ID");
        Translate.setClientSecret("YOUR_CLIENT_SECRET");
        String originlang;
        if (getCurrentInputConnection().getSelectedText(InputConnection.GET_TEXT_WITH_STYLES)!= null){
            Language detectedlanguage = Detect.execute(getCurrentInputConnection().getSelectedText(InputConnection.GET_TEXT_WITH_STYLES).toString());
            originlang = detectedlanguage.getName(Language.ENGLISH).toUpperCase();
        } else {
            Language detectedlanguage = Detect.execute(getCurrentInputConnection().getTextBeforeCursor(9999999, InputConnection.GET_TEXT_WITH_STYLES).toString());
            originlang = detectedlanguage.getName(Language.ENGLISH).toUpperCase();
        }
        return originlang;

    }
    /**
     * Builds the picker labels from the enum constant names, then overwrites positions 4, 5, 15
     * and 18 with spaced labels. This needs at least 19 constants, or the array writes throw.
     */
    public String[] GetAllValues()
    {
        String[] lan = new String[languages.length];
        for (int i = 0; i < languages.length; i++) {
            lan[i] = languages[i].name();
            lan[4] = "CHINESE SIMPLIFIED";
            lan[5] = "CHINESE TRADITIONAL";
            lan[15] = "HAITIAN CREOLE";
            lan[18] = "HMONG DAW";
        }
        return lan;
    }
    @Override
    public void onKey(int primaryCode, int[] keyCodes) {



        InputConnection ic = getCurrentInputConnection();
        // Every key, including those that open dialogs or start translation, gets a 7 ms vibration
        // and a click before it is dispatched.
        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        v.vibrate(7);
        playClick(primaryCode);
        switch (primaryCode) {
            case Keyboard.KEYCODE_DELETE:
                ic.deleteSurroundingText(1, 0);
                break;
            case KEYCODE_MODE_CHANGE:
                if (kv != null) {

                    // From the letter page this goes to symbol page 1; from either symbol page it
                    // goes back to letters.
                    if (keyboardstate==R.integer.keyboard_normal){

                        // symbolKeyBoard2 is only built while page 1 is showing, so when it exists
                        // symbolKeyBoard1 has already been built and is reused here.
                        if (symbolKeyBoard1 == null && symbolKeyBoard2==null) {
                            symbolKeyBoard1 = new Keyboard(this, R.xml.qwerty, R.integer.keyboard_symbol_1);
                        }
                        kv.setKeyboard(symbolKeyBoard1);
                        keyboardstate = R.integer.keyboard_symbol_1;
                    } else {
                        if (normalKeyBoard==null) {
                            normalKeyBoard = new Keyboard(this, R.xml.qwerty, R.integer.keyboard_normal);
                        }
                        kv.setKeyboard(normalKeyBoard);
                        keyboardstate=R.integer.keyboard_normal;
                    }

                    // The view's shift flag applies to the page just set; the caps field is not
                    // touched here.
                    kv.setShifted(false);
                }
                break;
            case KEYCODE_SYM_CHANGE:

                if (kv != null) {

                    // Page 1 goes to page 2; from any other state, letters or page 2, a new page 1
                    // is built and shown.
                    if (keyboardstate == R.integer.keyboard_symbol_1){

                        if (symbolKeyBoard2 == null) {
                            symbolKeyBoard2 = new Keyboard(this, R.xml.qwerty, R.integer.keyboard_symbol_2);
                        }
                        kv.setKeyboard(symbolKeyBoard2);
                        keyboardstate = R.integer.keyboard_symbol_2;
                    } else {
                        symbolKeyBoard1 = new Keyboard(this, R.xml.qwerty, R.integer.keyboard_symbol_1);
                        kv.setKeyboard(symbolKeyBoard1);
                        keyboardstate = R.integer.keyboard_symbol_1;
                    }
                    kv.setShifted(false);
                }
                break;
            case Keyboard.KEYCODE_SHIFT:
                caps = !caps;
                // Only the letter page shows shift, so normalKeyBoard is updated directly and then
                // redrawn.
                normalKeyBoard.setShifted(caps);
                kv.invalidateAllKeys();

                break;
            case KEYCODE_TRANSKEY:
                // A local AsyncTask: doInBackground runs translateText on a worker thread, and
                // AsyncTask makes the fields it sets visible to onPostExecute, which runs on the
                // main thread and uses the ic captured when the key was pressed.
                class translatetask extends AsyncTask<Void,Void,Void> {
                    private String translatedText = "";
                    private boolean failed;
                    @Override
                    protected void onPreExecute(){
                        super.onPreExecute();
                    }
                    @Override
                    protected Void doInBackground(Void... params){
                        try {
                            translatedText = translateText();
                        }
                        catch (Exception e) {
                            // This fallback text becomes the notification body, because failed
                            // selects it over the empty-text message.
                            translatedText = "Unable to translate, I'm sorry";
                            failed = true;
                        }
                        return null;
                    }
                    @Override
                    protected void onPostExecute(Void result) {

                        // Service errors come back as text starting with the exception name. This
                        // prefix is treated as "nothing to translate"; it and a failed call post a
                        // notice and leave the field unchanged.
                        if (failed || translatedText.startsWith("ArgumentOutOfRangeException:")){
                            NotificationCompat.Builder nbuilder = new NotificationCompat.Builder(getApplicationContext());
                            nbuilder.setSmallIcon(R.drawable.notif_exclama)
                                    .setContentTitle("Houston, we have a problem...")
                                    .setContentText(failed ? translatedText : "I'm sorry but you don't have text to translate there");
                            NotificationManager mNotificationManager =
                                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            mNotificationManager.notify(nid1, nbuilder.build());
                        } else{
                            // With a selection, commitText replaces it with the lower-cased
                            // translation; position 0 leaves the cursor at the start of the
                            // inserted text, so committing "hola" puts the cursor before the "h".
                            if (ic.getSelectedText(InputConnection.GET_TEXT_WITH_STYLES)!=null){
                                ic.commitText(translatedText.toLowerCase(), 0);
                            } else {
                                ic.deleteSurroundingText(999999999, 0);
                                ic.commitText(translatedText, 0);
                            }
                        }
                        super.onPostExecute(result);
                    }
                }
                new translatetask().execute();
                break;

            case KEYCODE_TRANSKEY_LANG:
                // Runs detection in the background; any exception leaves detectedlanguageStr null,
                // which onPostExecute shows as a problem notice.
                class langdetecttask extends AsyncTask<Void,Void,Void> {
                    private String detectedlanguageStr;
                    @Override
                    protected void onPreExecute(){
                        super.onPreExecute();
                    }
                    @Override
                    protected Void doInBackground(Void... params){
                        try {
                            detectedlanguageStr = langDetected();
                        }
                        catch (Exception e) {
                            detectedlanguageStr = null;
                        }
                        return null;
                    }
                    @Override
                    protected void onPostExecute(Void result) {
                        NotificationCompat.Builder nbuilder = new NotificationCompat.Builder(getApplicationContext());


                        // java.util.Objects needs API 19, so the null and "AUTO DETECT" check only
                        // runs from KitKat on; older devices post the detection notice without it.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                            if (detectedlanguageStr == null || Objects.equals(detectedlanguageStr, "AUTO DETECT")){
                                nbuilder.setSmallIcon(R.drawable.notif_exclama)
                                        .setContentTitle("Houston, we have a problem...")
                                        .setContentText("Please make sure your text is correct! Then try again.")
                                        .setVibrate(vibrationhouston)
                                        .setAutoCancel(true);
                                NotificationManager mNotificationManager =
                                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                mNotificationManager.notify(nid1, nbuilder.build());
                            } else {
                                nbuilder.setSmallIcon(R.drawable.notif_question)
                                        .setContentTitle(detectedlanguageStr + " WAS DETECTED")
                                        .setContentText("I hope I'm not wrong about that! If so, correct me...")
                                        .setVibrate(vibrationdetected)
                                        .setAutoCancel(true);
                                NotificationManager mNotificationManager =
                                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                mNotificationManager.notify(nid1, nbuilder.build());
                            }


                        } else {
                            nbuilder.setSmallIcon(R.drawable.notif_question)
                                    .setContentTitle(detectedlanguageStr + " WAS DETECTED")
                                    .setContentText("I hope I'm not wrong about that! If so, correct me...")
                                    .setVibrate(vibrationdetected)
                                    .setAutoCancel(true);
                            NotificationManager mNotificationManager =
                                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            mNotificationManager.notify(nid1, nbuilder.build());
                        }
                        super.onPostExecute(result);
                    }
                }
                // Detection starts and the picker opens at once without waiting for it, so the
                // detection notice can arrive while the dialog is open.
                new langdetecttask().execute();


                // The first language entry is left out of the list, so the chosen index is shifted by one
                String[] ArrayLang = Arrays.copyOfRange(GetAllValues(),1,GetAllValues().length);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("SELECT THE LANGUAGE YOU WANT TO TRANSKEY");
                builder.setItems(ArrayLang, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int itemlang) {
                        // The picker list starts at the second enum value, so tapping the third
                        // row (itemlang 2) sets intlang to 3 and selects languages[3].
                        intlang = itemlang+1;
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                NotificationCompat.Builder nbuilder = new NotificationCompat.Builder(getApplicationContext());
                                nbuilder.setSmallIcon(R.drawable.notif_tick)
                                        .setContentTitle("YOU SELECTED: " + languages[intlang].name())
                                        .setContentText("Great! Now hit TRANSKEY NOW button and enjoy!")
                                        .setVibrate(vibrationselected)
                                        .setAutoCancel(true);
                                NotificationManager mNotificationManager =
                                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                mNotificationManager.notify(nid2, nbuilder.build());
                            }
                        });

                    }
                });
                // An input method has no activity window, so the dialog takes the keyboard view's
                // window token and the attached-dialog type; the view is attached at this point
                // because its key was just pressed.
                AlertDialog alert = builder.create();
                Window window = alert.getWindow();
                assert window != null;
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.token = kv.getWindowToken();
                lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
                window.setAttributes(lp);
                // This flag changes how the dialog window interacts with the input method, which
                // is already showing the keyboard.
                window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

                alert.show();

                break;
            case Keyboard.KEYCODE_DONE:
                // The action comes from the imeOptions of the editor currently connected.
                int options = getCurrentInputEditorInfo().imeOptions;
                // GO, SEARCH and SEND fire the editor's action. Any other action, including none,
                // sends an Enter key-down instead.
                int actionId = options&EditorInfo.IME_MASK_ACTION;
                switch (actionId){
                    case EditorInfo.IME_ACTION_GO:
                        // true marks the action as coming from the Enter key.
                        sendDefaultEditorAction(true);
                        break;
                    case EditorInfo.IME_ACTION_SEARCH:
                        sendDefaultEditorAction(true);
                        break;
                    case EditorInfo.IME_ACTION_SEND:
                        sendDefaultEditorAction(true);
                        break;
                    default:
                        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));

                }
                break;
            default:
                // Other codes are treated as characters: code 97 becomes 'a', and with caps on it
                // is committed as 'A' and caps is cleared; position 1 puts the cursor after the
                // committed text.
                char code = (char) primaryCode;
                if (Character.isLetter(code) && caps) {
                    code = Character.toUpperCase(code);
                    caps = false;
                    kv.setShifted(caps);
                }
                ic.commitText(String.valueOf(code), 1);
        }



    }

    @Override
    public void onRelease(int primaryCode) {

    }

    @Override
    public void onText(CharSequence text) {

    }

    @Override
    public void swipeDown() {

    }

    @Override
    public void swipeLeft() {

    }

    @Override
    public void swipeRight() {

    }

    @Override
    public void swipeUp() {

    }
}
