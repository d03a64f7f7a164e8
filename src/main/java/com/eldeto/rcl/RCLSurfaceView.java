/*
 * Collects touch, hardware key and soft keyboard input on a SurfaceView and queues each event as a
 * DeviceMessage in a lock-guarded list, which DispatchMessages later drains in order into the
 * static handlers of RCLMainActivity. Input method editing goes through a hidden EditText:
 * onCreateInputConnection rebuilds that field from the current text and selection, keeps the
 * field's own InputConnection, and returns an RCLEditableInputConnection that forwards each call
 * to it and queues text, composing and key messages as a side effect. GUI_textChanged and
 * GUI_textSelectionChanged push text and selection the other way, into the hidden field. A
 * selection that cannot be set yet is held until the next text change. The Push methods take the
 * lock, but the dispatch buffer does not, so DispatchMessages relies on one caller at a time.
 */
package com.eldeto.rcl;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.CorrectionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class RCLSurfaceView extends SurfaceView
{
        // set to true for debug logging, set to false for no logging
    private boolean printLog = false;

        // set to true for visual debugging of the editText field
    private boolean debugEditText = false;

    public RCLSurfaceView(Context context)
    {
        super(context);
    }

    public RCLSurfaceView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Action codes for DeviceMessage. Touch messages use 0 to 3 instead, and these all start at
     * 1000, so the two ranges cannot collide in DispatchMessage.
     */
    public static final int MSG_BACK_BUTTON = 1000;
    public static final int MSG_SW_KEYBOARD_APPEAR = 1003;
    public static final int MSG_SW_KEYBOARD_DISAPPEAR = 1004;
    public static final int MSG_SW_KEYBOARD_RESIZE = 1005;
    public static final int MSG_TEXT = 1006;
    public static final int MSG_COMPOSING_REGION = 1007;
    public static final int MSG_FINISH_COMPOSING = 1008;
    public static final int MSG_KEY_DOWN = 1009;
    public static final int MSG_KEY_UP = 1010;
    public static final int MSG_DEVICE_ROTATED = 1011;
    public static final int MSG_CUTOUT_SIZE_CHANGED = 1012;
    public static final int MSG_SCREEN_RESIZED = 1013;

    /**
     * Plain record for one queued event. Which fields are filled depends on action: touches use x,
     * y, timePoint and value1; key messages use value1 to value4; text uses msg, value1 and
     * value2; the rest use value1 to value8 as DispatchMessage reads them.
     */
    public static class DeviceMessage
    {
        public int action; // type of a UI event

        public float x; // for touch events
        public float y; // for touch events

        public String msg; // for text messages
        public double timePoint; // for touch events and text messages
        /**
         * The pointer id for touches, the GUI key code for key messages, nonzero for composing
         * text in MSG_TEXT, and the first argument for the other actions.
         */
        long value1; // argument 1
        /**
         * The modifier bits for key messages, the new cursor position for text, and the region end
         * for MSG_COMPOSING_REGION.
         */
        long value2; // argument 2
        /**
         * For key messages, a flag that DispatchMessage turns into a boolean with value3 != 0;
         * every push in this class sets it to 0.
         */
        long value3; // argument 3
        /**
         * For key messages, the event time in milliseconds; DispatchMessage divides it by 1000.0,
         * so 12345 becomes 12.345 seconds.
         */
        long value4; // argument 4
        long value5; // argument 5
        long value6; // argument 6
        long value7; // argument 7
        long value8; // argument 8
    }

    /**
     * Producers append here under the lock. DispatchMessages moves the whole contents out in one
     * locked step, so producers wait only for that copy and not for the handlers.
     */
    private final ArrayList<DeviceMessage> deviceMessages = new ArrayList<>(); // guarded by synchronized(deviceMessages)
    /**
     * Reused dispatch buffer, touched only by DispatchMessages and outside the lock. Handlers may
     * push while it is in use, and those messages wait in deviceMessages for the next
     * DispatchMessages call.
     */
    private ArrayList<DeviceMessage> localDeviceMessages = new ArrayList<>();

    /**
     * Read from the static RCLMainActivity.rclMainActivity while the field is initialized, so that
     * static must be set before this view is constructed.
     */
    private InputMethodManager imm = (InputMethodManager) RCLMainActivity.rclMainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
    /**
     * Created once and returned by every onCreateInputConnection. Its calls always reach whichever
     * editText and innerInputConnection are current at the time.
     */
    private RCLEditableInputConnection editableInputConnection = new RCLEditableInputConnection(this);
    // this editText is given to the virtual keyboard
    private EditText editText = new EditText(RCLMainActivity.rclMainActivity);
    /**
     * Null until onCreateInputConnection runs. The mutating wrappers catch any exception from it
     * and return false or 0. The query wrappers call it directly.
     */
    private InputConnection innerInputConnection = null;

        // a selection that could not be applied yet; it is applied on the next text change
    private int deferredSelectionBegin = -1;
    /**
     * -1 in deferredSelectionBegin means no selection is pending; GUI_textChanged checks only the
     * begin value.
     */
    private int deferredSelectionEnd = -1;

    /**
     * Moves the hidden field's selection to begin..end. EditText.setSelection throws when the
     * range falls outside the current text, so the range is stored and applied by the next
     * GUI_textChanged. For example, with text "abc", begin 5 and end 5 fail here; a later
     * GUI_textChanged("abcdef") then sets the cursor at 5.
     */
    void GUI_textSelectionChanged(int begin, int end, boolean resetComposing)
    {
        if (printLog)
            Log.d("IMM", "GUI_textSelectionChanged(begin = " + begin + ", end = " + end + ", resetComposing = " + resetComposing + ")");

        try
        {
            // Cleared before trying, so a successful call drops any older pending range instead of
            // letting it overwrite this one later.
            deferredSelectionBegin = -1;
            deferredSelectionEnd = -1;
            editText.setSelection(begin, end);
        }
        catch(Exception  ex)
        {
            deferredSelectionBegin = begin;
            deferredSelectionEnd = end;
        }

        // When asked, drops the composing spans and restarts input for both the hidden field and
        // this view. It then reports begin..end as both the selection and the candidate range, so
        // the input method starts again from that position with no composing text of its own.
        if (resetComposing)
        {
            editText.clearComposingText();
            imm.restartInput(editText);
            imm.updateSelection(editText, begin, end, begin, end);
            // Restarting input on this view makes the system request a new connection through
            // onCreateInputConnection, which rebuilds the hidden field from its current text and
            // selection.
            imm.restartInput(this);
            imm.updateSelection(this, begin, end, begin, end);
        }
    }

    // mirrors the given text into the hidden edit text
    void GUI_textChanged(String str)
    {
        // Replaces the hidden field's whole content with str so the input method reads the same
        // text as the native side. A failure is only printed, and the pending selection is still
        // attempted.
        if (editText != null)
        {
            try
            {
                editText.setText(str, TextView.BufferType.EDITABLE);
                // Strips every span from the new content, so no composing region or styling
                // carries over into what the input method reads.
                editText.getText().clearSpans();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            // The new text may now be long enough for the held range. If setting it still throws,
            // the range is dropped anyway because both fields are reset below, so a held selection
            // is tried at most once.
            if (deferredSelectionBegin != -1)
            {
                try
                {
                    editText.setSelection(deferredSelectionBegin, deferredSelectionEnd);
                }
                catch ( Exception ex)
                {

                }

                deferredSelectionBegin = -1;
                deferredSelectionEnd = -1;
            }

        }
        if (printLog)
            Log.d("IMM", "GUI_textChanged(text = '" + str + "')");
    }

    /**
     * Action 0 is down, 1 is up, 2 is move and 3 is cancel, as DispatchMessage reads them.
     * timePoint is in seconds, and the pointer id goes into value1. msg stays null and the values
     * from value2 on stay 0.
     */
    public void PushMotionEvent(int action, float x, float y, double timePoint, long pointerId)
    {
        synchronized (deviceMessages)
        {
            DeviceMessage m = new RCLSurfaceView.DeviceMessage();
            m.action = action;
            m.x = x;
            m.y = y;
            m.timePoint = timePoint;
            m.value1 = pointerId;

            deviceMessages.add(m);
        }
    }

    /**
     * The shorter overloads fill the missing values with 0 and the timePoint with 0.0. Key
     * messages use the six-argument form to carry the event time in value4 instead of timePoint.
     */
    public void PushMessage(int action, String msg, long value1, long value2)
    {
        PushMessage(action, msg, value1, value2, 0, 0, 0, 0, 0, 0, 0);
    }

    public void PushMessage(int action, String msg, long value1, long value2, long value3)
    {
        PushMessage(action, msg, value1, value2, value3, 0, 0, 0, 0, 0, 0);
    }

    public void PushMessage(int action, String msg, long value1, long value2, long value3, long value4)
    {
        PushMessage(action, msg, value1, value2, value3, value4, 0, 0, 0, 0, 0);
    }

    /**
     * Copies every argument into a new message under the lock; x and y stay 0 for these messages.
     */
    public void PushMessage(int action, String msg, long value1, long value2, long value3, long value4, long value5, long value6, long value7, long value8, double timePoint)
    {
        synchronized (deviceMessages)
        {
            DeviceMessage m = new RCLSurfaceView.DeviceMessage();
            m.action = action;
            m.msg = msg;
            m.value1 = value1;
            m.value2 = value2;
            m.value3 = value3;
            m.value4 = value4;
            m.value5 = value5;
            m.value6 = value6;
            m.value7 = value7;
            m.value8 = value8;
            m.timePoint = timePoint;

            deviceMessages.add(m);
        }
    }

    /**
     * Picks the handler by action and converts its fields. Key time is value4 / 1000.0 seconds,
     * and value1 != 0 marks composing text. The long values are narrowed to int for the other
     * handlers. An action with no case here is dropped silently.
     */
    private void DispatchMessage(DeviceMessage m)
    {
        switch (m.action)
        {
            case 0: RCLMainActivity.cppHandleTouchBegin(m.x, m.y, m.timePoint, m.value1); break;
            case 1: RCLMainActivity.cppHandleTouchEnd(m.x, m.y, m.timePoint, m.value1); break;
            case 2: RCLMainActivity.cppHandleTouchMove(m.x, m.y, m.timePoint, m.value1); break;
            case 3: RCLMainActivity.cppHandleTouchCancel(m.timePoint); break;

            case RCLSurfaceView.MSG_BACK_BUTTON:
                RCLMainActivity.cppHandleDeviceButton(240, 0);
                break;

            case RCLSurfaceView.MSG_SW_KEYBOARD_APPEAR:
                // The four long values are narrowed to int in order and passed on.
                RCLMainActivity.cppHandleSoftwareKeyboardAppear((int)m.value1, (int)m.value2, (int)m.value3, (int)m.value4);
                break;

            case RCLSurfaceView.MSG_SW_KEYBOARD_DISAPPEAR:
                RCLMainActivity.cppHandleSoftwareKeyboardDisappear();
                break;

           case RCLSurfaceView.MSG_SW_KEYBOARD_RESIZE:
                // All eight values are narrowed to int in order and passed on.
                RCLMainActivity.cppHandleSoftwareKeyboardResize((int)m.value1, (int)m.value2, (int)m.value3, (int)m.value4, (int)m.value5, (int)m.value6, (int)m.value7, (int)m.value8);
                break;

            case RCLSurfaceView.MSG_TEXT:
                // value1 is 1 from setComposingText and 0 from commits and typed characters, so
                // the handler gets true only for composing text.
                RCLMainActivity.cppHandleText(m.msg, m.value1 != 0, m.timePoint);
                break;

            case RCLSurfaceView.MSG_COMPOSING_REGION:
                RCLMainActivity.cppHandleComposingRegionChanged((int)m.value1, (int)m.value2);
                break;

            case RCLSurfaceView.MSG_FINISH_COMPOSING:
                RCLMainActivity.cppHandleFinishComposing();
                break;

            case RCLSurfaceView.MSG_KEY_DOWN:
                // Key down and key up share one handler, told apart by the boolean in second
                // place.
                RCLMainActivity.cppHandleKey((int)m.value1, true, (int)m.value2, m.value4 / 1000.0, m.value3 != 0);
                break;

            case RCLSurfaceView.MSG_KEY_UP:
                RCLMainActivity.cppHandleKey((int)m.value1, false, (int)m.value2, m.value4 / 1000.0, m.value3 != 0);
                break;

            case RCLSurfaceView.MSG_DEVICE_ROTATED:
                RCLMainActivity.cppHandleDeviceRotated((int) m.value1);
                break;

            case RCLSurfaceView.MSG_CUTOUT_SIZE_CHANGED:
                RCLMainActivity.cppHandleCutoutSizeChanged((int)m.value1, (int)m.value2);
                break;

            case RCLSurfaceView.MSG_SCREEN_RESIZED:
                RCLMainActivity.cppHandleScreenResized((int)m.value1, (int)m.value2);
                break;
        }
    }

    /**
     * Swaps the pending messages into the local buffer under the lock, then calls the handlers
     * without holding it. A message pushed while a handler runs is dispatched on the next call.
     */
    public void DispatchMessages()
    {
        synchronized (deviceMessages)
        {
            localDeviceMessages.addAll(deviceMessages);
            deviceMessages.clear();
        }
        // An index loop over the copy keeps the push order, so events reach the handlers in the
        // order they arrived.
        for (int i = 0; i < localDeviceMessages.size(); i++)
            DispatchMessage(localDeviceMessages.get(i));
        // Emptied after use so the next call starts with no leftovers while the list is reused.
        localDeviceMessages.clear();
    }

        // Converts Android key codes into the key codes used by the native GUI.
        // Key codes that are not mapped are returned unchanged.
    public int GetGUIKeyFromKeyCode(int keyCode)
    {
        // The exact matches are checked first and the first match wins; only codes that match none
        // of them reach the range rules below.
        if (keyCode == KeyEvent.KEYCODE_PLUS) return 187;
        if (keyCode == KeyEvent.KEYCODE_NUMPAD_1) return 35;
        if (keyCode == KeyEvent.KEYCODE_NUMPAD_7) return 36;
        if (keyCode == KeyEvent.KEYCODE_PAGE_UP) return 33;
        if (keyCode == KeyEvent.KEYCODE_PAGE_DOWN) return 34;
        if (keyCode == KeyEvent.KEYCODE_BUTTON_A) return 212;
        if (keyCode == KeyEvent.KEYCODE_BUTTON_B) return 213;
        if (keyCode == KeyEvent.KEYCODE_BUTTON_X) return 214;
        if (keyCode == KeyEvent.KEYCODE_BUTTON_Y) return 215;
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) return 209;
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) return 211;
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) return 208;
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) return 210;
        if (keyCode == KeyEvent.KEYCODE_COMMA) return 188;
        if (keyCode == KeyEvent.KEYCODE_PERIOD) return 190;
        if (keyCode == KeyEvent.KEYCODE_ALT_LEFT) return 164;
        if (keyCode == KeyEvent.KEYCODE_ALT_RIGHT) return 165;
        if (keyCode == KeyEvent.KEYCODE_SHIFT_LEFT) return 160;
        if (keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT) return 161;
        if (keyCode == KeyEvent.KEYCODE_TAB) return 9;
        if (keyCode == KeyEvent.KEYCODE_SPACE) return 32;
        if (keyCode == KeyEvent.KEYCODE_ENTER) return 13;
        if (keyCode == KeyEvent.KEYCODE_DEL) return 8;
        if (keyCode == KeyEvent.KEYCODE_GRAVE) return 96;
        if (keyCode == KeyEvent.KEYCODE_MINUS) return 189;
        if (keyCode == KeyEvent.KEYCODE_EQUALS) return 61;
        if (keyCode == KeyEvent.KEYCODE_LEFT_BRACKET) return 219;
        if (keyCode == KeyEvent.KEYCODE_RIGHT_BRACKET) return 221;
        if (keyCode == KeyEvent.KEYCODE_BACKSLASH) return 220;
        if (keyCode == KeyEvent.KEYCODE_SEMICOLON) return 186;
        if (keyCode == KeyEvent.KEYCODE_APOSTROPHE) return 192;
        if (keyCode == KeyEvent.KEYCODE_SLASH) return 191;
        if (keyCode == KeyEvent.KEYCODE_AT) return 64;
        if (keyCode == KeyEvent.KEYCODE_BUTTON_L1) return 216;
        if (keyCode == KeyEvent.KEYCODE_BUTTON_R1) return 218;
        if (keyCode == KeyEvent.KEYCODE_BUTTON_L2) return 217;
        if (keyCode == KeyEvent.KEYCODE_BUTTON_R2) return 219;
        if (keyCode == KeyEvent.KEYCODE_ESCAPE) return 27;
        if (keyCode == KeyEvent.KEYCODE_FORWARD_DEL) return 46;
        if (keyCode == KeyEvent.KEYCODE_CTRL_LEFT) return 162;
        if (keyCode == KeyEvent.KEYCODE_CTRL_RIGHT) return 163;
        if (keyCode == KeyEvent.KEYCODE_CAPS_LOCK) return 20;
        if (keyCode == KeyEvent.KEYCODE_BREAK) return 3;
        if (keyCode == KeyEvent.KEYCODE_MOVE_HOME) return 36;
        if (keyCode == KeyEvent.KEYCODE_MOVE_END) return 35;
        if (keyCode == KeyEvent.KEYCODE_INSERT) return 45;

        // Android's A to Z codes are contiguous, so the offset is added to 65; KEYCODE_C is
        // KEYCODE_A + 2 and gives 67.
        if ((keyCode >= KeyEvent.KEYCODE_A) && (keyCode <= KeyEvent.KEYCODE_Z))
        {
            return 65+(keyCode-KeyEvent.KEYCODE_A);
        }

        // The digit codes are contiguous too; KEYCODE_5 is KEYCODE_0 + 5 and gives 53.
        if ((keyCode >= KeyEvent.KEYCODE_0) && (keyCode <= KeyEvent.KEYCODE_9))
        {
            return 48+(keyCode-KeyEvent.KEYCODE_0);
        }

        // F1 to F12 map by offset from 112; KEYCODE_F3 gives 114.
        if ((keyCode >= KeyEvent.KEYCODE_F1) && (keyCode <= KeyEvent.KEYCODE_F12))
        {
            return 112+(keyCode-KeyEvent.KEYCODE_F1);
        }

        // Anything not matched above is passed on as the Android key code itself.
        return keyCode;
    }

    /**
     * Turns Android touch actions into queued touch messages. Event times are in milliseconds and
     * are divided by 1000.0, so 5250 ms becomes 5.25 s. Returning true for the handled actions
     * keeps the rest of the gesture coming to this view, and other actions go to the superclass.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        int pi = 0;
        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_MOVE:
                // A move event can carry several pointers, so one move message is queued for each,
                // each with its own id.
                for (pi = 0; pi < event.getPointerCount(); pi++)
                    PushMotionEvent(2, event.getX(pi), event.getY(pi), event.getEventTime() / 1000.0, event.getPointerId(pi));
                break;

            case MotionEvent.ACTION_DOWN:
                // pi is still 0 here, so this is the first pointer's position and id.
                PushMotionEvent(0, event.getX(), event.getY(), event.getEventTime() / 1000.0, event.getPointerId(pi));
                break;

            case MotionEvent.ACTION_CANCEL:
                // A cancel carries no position or pointer; the handler receives only the time.
                PushMotionEvent(3, 0, 0, event.getEventTime() / 1000.0, 0);
                break;

            case MotionEvent.ACTION_UP:
                PushMotionEvent(1, event.getX(), event.getY(), event.getEventTime() / 1000.0, event.getPointerId(pi));
                break;

            // Uses the same up action as a normal release, so the native side sees these pointers
            // as released.
            case MotionEvent.ACTION_OUTSIDE:
                // a touch outside ends every pointer
                for (pi = 0; pi < event.getPointerCount(); pi++)
                    PushMotionEvent(1, event.getX(pi), event.getY(pi), event.getEventTime() / 1000.0, event.getPointerId(pi));
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // The action index picks the pointer that just went down, which need not be index
                // 0.
                pi = event.getActionIndex();
                PushMotionEvent(0, event.getX(pi), event.getY(pi), event.getEventTime() / 1000.0, event.getPointerId(pi));
                break;

            case MotionEvent.ACTION_POINTER_UP:
                pi = event.getActionIndex();
                // Ends only the pointer at the action index; the others stay down.
                PushMotionEvent(1, event.getX(pi), event.getY(pi), event.getEventTime() / 1000.0, event.getPointerId(pi));
                break;

            default:
                return super.onTouchEvent(event);
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // back and volume keys are left to the system
        if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN && keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_MUTE)
        {
            // Modifier bits: shift 2, alt 4, ctrl 8, caps lock 0x10, function 0x40. Shift and ctrl
            // together give 2 | 8 = 10.
            int modifiers = event.isShiftPressed() ? 2 : 0;
            if (event.isAltPressed())
                modifiers |= 4;
            if (event.isCtrlPressed())
                modifiers |= 8;
            if (event.isCapsLockOn())
                modifiers |= 0x10;
            if (event.isFunctionPressed())
                modifiers |= 0x40;

            int guiKey = GetGUIKeyFromKeyCode(keyCode);
            // numpad dot with these flags and scan code is sent as Delete
            if (keyCode == KeyEvent.KEYCODE_NUMPAD_DOT && event.getFlags() == KeyEvent.FLAG_FROM_SYSTEM && event.getScanCode() == 83)
                guiKey = 46;
            // value3 is 0 and value4 is the event time in milliseconds, which DispatchMessage
            // turns into seconds.
            PushMessage(MSG_KEY_DOWN, "", guiKey, modifiers, 0, event.getEventTime());

            // With the current meta state, shift and caps lock are applied to the character.
            // Non-printing keys give 0, and dead keys return a negative value, so neither queues
            // text.
            int unicodeChar = event.getUnicodeChar(event.getMetaState());
            if (unicodeChar > 0)
                PushMessage(MSG_TEXT, new String(new char[] {(char) unicodeChar}), 0, 0);
            // A DEL press also sends a backspace character as text, after its key message.
            if (keyCode == KeyEvent.KEYCODE_DEL)
                PushMessage(MSG_TEXT, "\b", 0, 0);

            if (printLog)
                Log.d("IMM", "onKeyDown(keyCode = '" + keyCode + "', keyEvent = {" + event + "}) returns true");
            // Consuming the event stops the superclass from handling it; only back and volume keys
            // reach super.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // back and volume keys are left to the system
        if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN && keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_MUTE)
        {
            // Same modifier bits as onKeyDown. No text is queued on release, so each character is
            // sent once.
            int modifiers = event.isShiftPressed() ? 2 : 0;
            if (event.isAltPressed())
                modifiers |= 4;
            if (event.isCtrlPressed())
                modifiers |= 8;
            if (event.isCapsLockOn())
                modifiers |= 0x10;
            if (event.isFunctionPressed())
                modifiers |= 0x40;

            int guiKey = GetGUIKeyFromKeyCode(keyCode);
            // numpad dot with these flags and scan code is sent as Delete
            if (keyCode == KeyEvent.KEYCODE_NUMPAD_DOT && event.getFlags() == KeyEvent.FLAG_FROM_SYSTEM && event.getScanCode() == 83)
                guiKey = 46;
            PushMessage(MSG_KEY_UP, "", guiKey, modifiers, 0, event.getEventTime());

            if (printLog)
                Log.d("IMM", "onKeyUp(keyCode = '" + keyCode + "', keyEvent = {" + event + "}) returns true");
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Lets the hidden field see the key before the input method does. Releasing back hides the
     * software keyboard. Returning false leaves the event unconsumed, so it goes on to normal
     * dispatch, where onKeyDown and onKeyUp pass back to the superclass.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event)
    {
        editText.onKeyPreIme(keyCode, event);
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
            RCLMainActivity.SetSoftwareKeyboardVisibility(false, 0, 0, 0, 0);
        return false;
    }

    /**
     * Reporting true tells the input method framework that this view accepts text, so a soft
     * keyboard can be attached to it.
     */
    @Override
    public boolean onCheckIsTextEditor()
    {
        return true;
    }

    // Forwards all calls to the input connection of the hidden edit text and reports the edits to the native side.
    public class RCLEditableInputConnection extends BaseInputConnection
    {
        /**
         * The base class is given this surface view. The text it works on comes from getEditable
         * below, which reads the hidden field.
         */
        RCLEditableInputConnection(View view)
        {
            super(view, false);

            if (printLog)
                Log.d("IMM", "EditableInputConnection(textView = {" + view + "}, fullEditor = false)");
        }

        @Override
        public Editable getEditable()
        {
            // Reads editText on each call, so the replacement field made by
            // onCreateInputConnection is picked up automatically.
            Editable e =  editText.getEditableText();
            if (printLog)
                Log.d("IMM", "getEditable() returns {" + e + "}");
            return e;
        }

        @Override
        public boolean commitText(CharSequence text, int newCursorPosition)
        {
            boolean commitTextResult = false;
            try
            {
                // Forwarded first so the hidden field matches before the native side hears of the
                // edit. The message below is queued even when forwarding fails.
                commitTextResult = innerInputConnection.commitText(text, newCursorPosition);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            // value1 0 marks the text as committed; value2 carries the requested cursor position.
            PushMessage(MSG_TEXT, text.toString(), 0, newCursorPosition);

            if (printLog)
            {
                Log.d("IMM", "commitText(text = '" + text + "', newCursorPosition = " + newCursorPosition + ") returns " + commitTextResult);
                Log.d("IMM", "after commitText(): selectionStart = " + editText.getSelectionStart() + ", selectionEnd = " + editText.getSelectionEnd());
            }

            return commitTextResult;
        }

        @Override
        public boolean finishComposingText()
        {
            boolean finishComposingTextResult = false;
            try
            {
                finishComposingTextResult = innerInputConnection.finishComposingText();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            // Queued even when the forwarded call failed, so the native side always ends its
            // composing state.
            PushMessage(MSG_FINISH_COMPOSING, "", 0, 0, 0);
            if (printLog)
                Log.d("IMM", "finishComposingText() returns " + finishComposingTextResult);
            return finishComposingTextResult;
        }

        @Override
        public boolean setComposingText(CharSequence text, int newCursorPosition)
        {
            boolean setComposingTextResult = false;
            try
            {
                setComposingTextResult = innerInputConnection.setComposingText(text, newCursorPosition);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            // value1 1 marks the text as composing. Typing "he" then picking "hello" queues "he"
            // as composing, followed by "hello" as committed text from commitText.
            PushMessage(MSG_TEXT, text.toString(), 1, newCursorPosition);

            if (printLog)
                Log.d("IMM", "setComposingText(text = '" + text + "', newCursorPosition = " + newCursorPosition + ") returns " + setComposingTextResult);
            return setComposingTextResult;
        }

        @Override
        public boolean setComposingRegion(int start, int end)
        {
            boolean setComposingRegionResult = false;
            try
            {
                setComposingRegionResult = innerInputConnection.setComposingRegion(start, end);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            // start and end travel in value1 and value2 and reach the handler as ints.
            PushMessage(MSG_COMPOSING_REGION, "", start, end, 0);
            if (printLog)
                Log.d("IMM", "setComposingRegion(start = " + start + ", end = " + end + ") returns " + setComposingRegionResult);
            return setComposingRegionResult;
        }

        @Override
        public boolean setSelection(int start, int end)
        {
            boolean setSelectionResult = false;
            try
            {
                // Only forwarded: a selection change from the input method queues no message for
                // the native side.
                setSelectionResult = innerInputConnection.setSelection(start, end);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            if (printLog)
                Log.d("IMM", "setSelection(start = " + start + ", end = " + end + ") returns " + setSelectionResult);
            return setSelectionResult;
        }

        // the deletion is replayed to the native side as backspace and forward delete key presses
        @Override
        public boolean deleteSurroundingText(int leftLength, int rightLength)
        {
            // Each character to the left becomes a backspace key down, a "\b" text message and a
            // key up; each character to the right becomes a forward delete down and up. With 2 and
            // 1, seven messages are queued. True is returned whatever the forwarded call did.
            try {
                innerInputConnection.deleteSurroundingText(leftLength, rightLength);
            } catch (Exception ex) { ex.printStackTrace(); }

            for (int i = 0; i < leftLength; i++)
            {
                int guiKey = GetGUIKeyFromKeyCode(KeyEvent.KEYCODE_DEL);
                KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
                PushMessage(MSG_KEY_DOWN, "", guiKey, 0, 0, keyEvent.getEventTime());

                PushMessage(MSG_TEXT, "\b", 0, 0);

                PushMessage(MSG_KEY_UP, "", guiKey, 0, 0, keyEvent.getEventTime());
            }
            // Forward deletes queue no text message, only the key pair.
            for (int i = 0; i < rightLength; i++)
            {
                int guiKey = GetGUIKeyFromKeyCode(KeyEvent.KEYCODE_FORWARD_DEL);
                KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_FORWARD_DEL);

                PushMessage(MSG_KEY_DOWN, "", guiKey, 0, 0, keyEvent.getEventTime());
                PushMessage(MSG_KEY_UP, "", guiKey, 0, 0, keyEvent.getEventTime());
            }

            if (printLog)
                Log.d("IMM", "deleteSurroundingText(beforeLength = " + leftLength + ", afterLength = " + rightLength + ") returns " + true);
            return true;
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event)
        {
            boolean sendKeyEventResult = false;
            try
            {
                // Only forwarded to the hidden field; the key messages for hardware keys come from
                // onKeyDown and onKeyUp instead.
                sendKeyEventResult = innerInputConnection.sendKeyEvent(event);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            if (printLog)
                Log.d("IMM", "sendKeyEvent(event = {" + event + "}) returns " + sendKeyEventResult);

            return sendKeyEventResult;
        }

        @Override
        public boolean beginBatchEdit()
        {
            boolean beginBatchEditResult = false;
            try
            {
                // Forwarded so the hidden field groups the input method's edits; the native side
                // receives no batch markers.
                beginBatchEditResult = innerInputConnection.beginBatchEdit();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            if (printLog)
                Log.d("IMM", "beginBatchEdit() returns " + beginBatchEditResult);
            return beginBatchEditResult;
        }

        @Override
        public boolean endBatchEdit()
        {
            boolean endBatchEditResult = false;
            try
            {
                endBatchEditResult = innerInputConnection.endBatchEdit();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            if (printLog)
                Log.d("IMM", "endBatchEdit() returns " + endBatchEditResult);
            return endBatchEditResult;
        }

        @Override
        public CharSequence getSelectedText(int flags)
        {
            // These query methods call the inner connection without a try block, unlike the
            // mutating ones.
            CharSequence s = innerInputConnection.getSelectedText(flags);
            if (printLog)
                Log.d("IMM", "getSelectedText(flags = " + flags + ") returns '" + s + "'");
            return s;
        }

        @Override
        public CharSequence getTextBeforeCursor(int length, int flags)
        {
            CharSequence textBeforeCursor = innerInputConnection.getTextBeforeCursor(length, flags);
            if (printLog)
                Log.d("IMM", "getTextBeforeCursor(length = " + length + ", flags = " + flags + ") returns '" + textBeforeCursor + "'");
            return textBeforeCursor;
        }

        @Override
        public CharSequence getTextAfterCursor(int length, int flags)
        {
            CharSequence textAfterCursor = innerInputConnection.getTextAfterCursor(length, flags);
            if (printLog)
                Log.d("IMM", "getTextAfterCursor(length = " + length + ", flags = " + flags + ") returns '" + textAfterCursor + "'");
            return textAfterCursor;
        }

        @Override
        public boolean commitCompletion(CompletionInfo text)
        {
            boolean success = false;
            try
            {
                // Completions and corrections are only forwarded; no DeviceMessage is queued for
                // them.
                success = innerInputConnection.commitCompletion(text);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            if (printLog)
                Log.d("IMM", "commitCompletion(text = '" + text + "') returns " + success);
            return success;
        }

        @Override
        public boolean commitCorrection(CorrectionInfo correctionInfo)
        {
            boolean success = false;
            try
            {
                success = innerInputConnection.commitCorrection(correctionInfo);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            if (printLog)
                Log.d("IMM", "commitCorrection(correctionInfo = {" + correctionInfo + "}) returns " + success);
            return success;
        }

        @Override
        public boolean clearMetaKeyStates(int states)
        {
            boolean clearMetaKeyStatesResult = false;
            try {
                clearMetaKeyStatesResult = innerInputConnection.clearMetaKeyStates(states);
            } catch (Exception ex) {ex.printStackTrace();}
            if (printLog)
                Log.d("IMM", "clearMetaKeyStates(states = " + states + ") returns " + clearMetaKeyStatesResult);
            return clearMetaKeyStatesResult;
        }

        @Override
        public int getCursorCapsMode(int reqModes)
        {
            // Stays 0, meaning no caps mode, when the forwarded call throws.
            int capsMode = 0;
            try {
                capsMode = innerInputConnection.getCursorCapsMode(reqModes);
            } catch (Exception ex) {ex.printStackTrace();}
            if (printLog)
                Log.d("IMM", "getCursorCapsMode(reqModes = " + reqModes + ") returns " + capsMode);
            return capsMode;
        }

        @Override
        public boolean performContextMenuAction(int id)
        {
            boolean performContextMenuActionResult = false;
            try {
                performContextMenuActionResult = innerInputConnection.performContextMenuAction(id);
            } catch (Exception ex) {ex.printStackTrace();}
            if (printLog)
                Log.d("IMM", "performContextMenuAction(id = " + id + ") returns " + performContextMenuActionResult);
            return performContextMenuActionResult;
        }

        @Override
        public boolean performEditorAction(int actionCode)
        {
            boolean performEditorActionResult = false;
            try {
                performEditorActionResult = innerInputConnection.performEditorAction(actionCode);
            } catch (Exception ex) {ex.printStackTrace();}
            if (printLog)
                Log.d("IMM", "performEditorAction(actionCode = " + actionCode + ") returns " + performEditorActionResult);
            return performEditorActionResult;
        }

        @Override
        public ExtractedText getExtractedText(ExtractedTextRequest request, int flags)
        {
            ExtractedText extractedText = innerInputConnection.getExtractedText(request, flags);
            // The text is used only for logging, with a null result logged as empty; the caller
            // still receives null.
            CharSequence s = extractedText != null ? extractedText.text : "";
            if (printLog)
                Log.d("IMM", "getExtractedText(request = {" + request + "}, flags = " + flags + ") returns '" + s + "'");
            return extractedText;
        }

        @Override
        public boolean requestCursorUpdates(int cursorUpdateMode)
        {
            // Cursor update requests are refused without asking the hidden field.
            if (printLog)
                Log.d("IMM", "requestCursorUpdates(cursorUpdateMode = " + cursorUpdateMode + ") returns false");
            return false;
        }

        @Override
        public boolean performPrivateCommand(String action, Bundle data)
        {
            boolean performPrivateCommandResult = false;
            try {
                // Private commands, fullscreen reports and the other calls below are forwarded,
                // with any exception printed and false returned.
                performPrivateCommandResult = innerInputConnection.performPrivateCommand(action, data);
            } catch (Exception ex) {ex.printStackTrace();}
            if (printLog)
                Log.d("IMM", "performPrivateCommand(action = '" + action + "', data = {" + data + "}) returns " + performPrivateCommandResult);
            return performPrivateCommandResult;
        }

        @Override
        public boolean reportFullscreenMode(boolean enabled)
        {
            boolean reportFullscreenModeResult = false;
            try {
                reportFullscreenModeResult = innerInputConnection.reportFullscreenMode(enabled);
            } catch (Exception ex) {ex.printStackTrace();}
            if (printLog)
                Log.d("IMM", "reportFullscreenMode(enabled = " + enabled + ") returns " + reportFullscreenModeResult);
            return reportFullscreenModeResult;
        }
    } // end of RCLEditableInputConnection

    @Override
    public InputConnection onCreateInputConnection(EditorInfo info)
    {
        String text = "";
        int selectionStart = 0;
        int selectionEnd = 0;
        // Keeps the old field's text and selection so the replacement field starts where the last
        // one ended.
        if (editText != null)
        {
            text = editText.getText().toString();
            selectionStart = editText.getSelectionStart();
            selectionEnd = editText.getSelectionEnd();
            if (debugEditText)
            {
                RelativeLayout rl = RCLMainActivity.rclMainActivity.findViewById(R.id.main_layout);
                rl.removeView(editText);
            }
        }

        // Requests plain text without suggestions, and no extract or fullscreen editor, so the
        // keyboard stays over the surface.
        info.actionLabel = null;
        info.label = "RCLEditableInputConnection";
        info.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        info.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN;
        info.initialSelStart = selectionStart;
        info.initialSelEnd = selectionEnd;

        // A fresh field replaces the old one on each new connection; the old one is no longer
        // referenced here.
        editText = new EditText(RCLMainActivity.rclMainActivity);
        editText.setText(text, TextView.BufferType.EDITABLE);

        if (debugEditText)
        {
            RelativeLayout rl = RCLMainActivity.rclMainActivity.findViewById(R.id.main_layout);
            rl.addView(editText, 600, 100);
        }
        else
            editText.setVisibility(View.INVISIBLE);

        try
        {
            // The selection came from the same text, but any failure is ignored and the field
            // keeps its default cursor.
            editText.setSelection(selectionStart, selectionEnd);
        }
        catch (Exception ex)
        {

        }

        // The hidden field builds its own connection and fills in the info; this wrapper forwards
        // to that connection.
        innerInputConnection = editText.onCreateInputConnection(info);

        // the edit text may have changed these, so they are set again
        info.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        // Likewise restored, with the selection taken from the old field.
        info.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN;
        info.initialSelStart = selectionStart;
        info.initialSelEnd = selectionEnd;
        // The wrapper is returned instead of the inner connection, so every input method call
        // passes through it and can queue messages.
        return editableInputConnection;
    }
}
