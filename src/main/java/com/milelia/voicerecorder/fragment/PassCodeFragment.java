/*
 * Shows a four-digit PIN keypad that unlocks the app, turns the app lock off, or sets a new code,
 * chosen by the action argument given to newInstance. onCreate turns the action and any saved
 * password into a starting state; each key press fills one dot, and the fourth press builds the
 * code string and hands it to checkPassword. Unlock and disable compare against the saved password
 * at once, while setting a code moves through confirm-old, enter-new and retype states after a
 * short delay. The code and the lock switch live in shared preferences under "password" and
 * "enable_app_lock", and MainActivity.lockState is updated on success.
 */
package com.milelia.voicerecorder.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bestaudio.recorder.voicerecorder.R;
import com.milelia.voicerecorder.MainActivity;
import com.milelia.voicerecorder.util.AppUtils;
import com.milelia.voicerecorder.util.ToastUtil;

public class PassCodeFragment extends Fragment {

    public static final String ACTION_ENTER_PASSWORD = "action_enter_password";
    public static final String ACTION_SET_PASSWORD = "action_set_password";
    public static final String ACTION_DISABLE_PASS = "action_disable_pass";

    /**
     * Keypad states; STATE_RETYPE is never a starting state and is only entered after a new code
     * has been typed.
     */
    public static final int STATE_CONFIRM_OLD = 0x58;
    public static final int STATE_SET_NEW = 0x59;
    public static final int STATE_RETYPE = 0x60;
    public static final int STATE_ENTER = 0x61;

    private SharedPreferences prefs;
    private Vibrator vibrator;

    private TextView titleText;

    private Button[] digitButtons = new Button[10];
    private ImageView[] dotViews = new ImageView[4];
    /**
     * Digits of the current attempt by dot index; deleting a dot only lowers enteredCount, and the
     * slot is overwritten by the next press.
     */
    private int[] digits = new int[4];

    /**
     * Number of filled dots, 0 to 4; at 4, further presses are ignored until a reset sets it back
     * to 0.
     */
    private int enteredCount = 0;
    /**
     * Holds the code from the last non-retype entry; during a retype it keeps the first new code
     * so the two can be compared.
     */
    private String inputPassword = "";
    /**
     * Filled only in STATE_RETYPE, with the second typing of the new code.
     */
    private String firstPassword = "";
    private String savedPassword;
    /**
     * Stays STATE_SET_NEW when the action matches none of the three constants.
     */
    private int state = STATE_SET_NEW;
    private String action;

    /**
     * The fragment must be built here: onCreate reads the action from these arguments.
     */
    public static PassCodeFragment newInstance(String action) {
        Bundle args = new Bundle();
        args.putString("extra_pass_action", action);
        PassCodeFragment fragment = new PassCodeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = AppUtils.getPreferences(getActivity());
        savedPassword = prefs.getString("password", null);

        // The action must be non-null, since the next check calls equals on it.
        action = getArguments().getString("extra_pass_action");

        if (ACTION_ENTER_PASSWORD.equals(action) || action.equals(ACTION_DISABLE_PASS))
            state = STATE_ENTER;

        // Changing a code asks for the current one first; with no saved code it goes straight to
        // entering a new one.
        if (ACTION_SET_PASSWORD.equals(action)) {
            if (TextUtils.isEmpty(savedPassword)) {
                state = STATE_SET_NEW;
            } else {
                state = STATE_CONFIRM_OLD;
            }
        }

        vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pass_code, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupToolbar(view);
        setupViews(view);
    }

    private void setupToolbar(View view) {
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.setting);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the unlock screen back closes the whole activity; for set and disable it only
                // pops this fragment.
                if (ACTION_ENTER_PASSWORD.equals(action)) {
                    getActivity().finish();
                } else {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        });

        // The unlock screen has no toolbar, so its back icon is never shown there.
        if (action.equals(ACTION_ENTER_PASSWORD)) {
            toolbar.setVisibility(View.GONE);
        } else if (action.equals(ACTION_SET_PASSWORD)) {
            toolbar.setTitle(R.string.title_set_password);
        } else if (action.equals(ACTION_DISABLE_PASS)) {
            toolbar.setTitle(R.string.title_disable_app_lock);
        }
    }

    private void setupViews(View view) {
        titleText = (TextView) view.findViewById(R.id.text_title);
        // STATE_RETYPE has no case because it is only reached after the view exists; its title is
        // set in checkPassword.
        switch (state) {
            case STATE_CONFIRM_OLD:
                titleText.setText(R.string.enter_current_password);
                break;
            case STATE_SET_NEW:
                titleText.setText(R.string.enter_new_password);
                break;
            case STATE_ENTER:
                titleText.setText(R.string.title_enter_password);
                break;
        }

        // Array index equals the digit on the key, which the click loop below relies on.
        digitButtons[0] = (Button) view.findViewById(R.id.btn_0);
        digitButtons[1] = (Button) view.findViewById(R.id.btn_1);
        digitButtons[2] = (Button) view.findViewById(R.id.btn_2);
        digitButtons[3] = (Button) view.findViewById(R.id.btn_3);
        digitButtons[4] = (Button) view.findViewById(R.id.btn_4);
        digitButtons[5] = (Button) view.findViewById(R.id.btn_5);
        digitButtons[6] = (Button) view.findViewById(R.id.btn_6);
        digitButtons[7] = (Button) view.findViewById(R.id.btn_7);
        digitButtons[8] = (Button) view.findViewById(R.id.btn_8);
        digitButtons[9] = (Button) view.findViewById(R.id.btn_9);

        dotViews[0] = (ImageView) view.findViewById(R.id.image_circle_1);
        dotViews[1] = (ImageView) view.findViewById(R.id.image_circle_2);
        dotViews[2] = (ImageView) view.findViewById(R.id.image_circle_3);
        dotViews[3] = (ImageView) view.findViewById(R.id.image_circle_4);

        for (int i = 0; i < 10; i++) {
            final int digit = i;
            digitButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDigitEntered(digit);
                }
            });
        }

        // Delete text is dark grey while pressed and white otherwise; the empty state set matches
        // everything, so it must stay last.
        ColorStateList colorStateList = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_pressed},
                        new int[]{}
                },
                new int[]{
                        Color.DKGRAY,
                        Color.WHITE
                }
        );

        TextView deleteButton = (TextView) view.findViewById(R.id.btn_del);
        deleteButton.setTextColor(colorStateList);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the last filled dot; does nothing when no dot is filled.
                if (enteredCount > 0) {
                    dotViews[enteredCount - 1].setImageResource(R.drawable.border_circle);
                    enteredCount--;
                }
            }
        });
    }

    private void onDigitEntered(int digit) {
        // Presses beyond four are ignored, including during the 300 ms before a reset.
        if (enteredCount < 4) {
            dotViews[enteredCount].setImageResource(R.drawable.circle);
            digits[enteredCount] = digit;
            enteredCount++;

            if (enteredCount == 4) {
                // The target string is emptied first because the loop appends to it. Example:
                // digits 1, 0, 2, 9 become "1029"; in STATE_RETYPE that goes to firstPassword,
                // otherwise to inputPassword.
                if (state != STATE_RETYPE)
                    inputPassword = "";
                else
                    firstPassword = "";

                for (int i = 0; i < digits.length; i++) {
                    int value = digits[i];
                    if (state == STATE_RETYPE)
                        firstPassword += value;
                    else
                        inputPassword += value;
                }
                // Check
                checkPassword();
            }
        }
    }

    private void checkPassword() {
        // Unlock and disable check against the saved password at once, with no delay.
        if (state == STATE_ENTER) {
            if (inputPassword.equals(savedPassword)) {
                if (ACTION_ENTER_PASSWORD.equals(action)) {
                    // On a match the fragment is removed through MainActivity; the dots are not
                    // reset because the screen goes away.
                    MainActivity.lockState = MainActivity.STATE_UNLOCKED;
                    ((MainActivity) getActivity()).popFragment();
                } else if (ACTION_DISABLE_PASS.equals(action)) {
                    MainActivity.lockState = MainActivity.STATE_DEFAULT;
                    // The lock switch and the code are written in two separate edits; a null
                    // string clears the stored password.
                    prefs.edit().putBoolean("enable_app_lock", false).apply();
                    prefs.edit().putString("password", null).apply();
                    ToastUtil.showToast(getActivity(), getString(R.string.msg_disable_app_lock), Toast.LENGTH_SHORT);
                    // If a target fragment was set, it is told with request code 4 and result 17.
                    if (getTargetFragment() != null)
                        getTargetFragment().onActivityResult(4, 17, null);
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            } else {
                // The reset runs 300 ms later so the fourth dot is seen filled before all dots
                // clear; enteredCount stays 4 until then, blocking more input.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < 4; i++) {
                            dotViews[i].setImageResource(R.drawable.border_circle);
                        }
                        enteredCount = 0;
                    }
                }, 300);
                ToastUtil.showToast(getActivity(), getString(R.string.msg_password_wrong), Toast.LENGTH_SHORT);
                vibrator.vibrate(300);

            }
        } else {
            // Set-password states are all handled after 300 ms, so the fourth dot shows before the
            // title changes and the dots clear.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    switch (state) {
                        case STATE_SET_NEW:
                            // confirm
                            state = STATE_RETYPE;
                            // inputPassword keeps the first entry, and the retyped code will go
                            // into firstPassword.
                            titleText.setText(R.string.retype_password);
                            break;
                        case STATE_RETYPE:
                            // Compares the first entry with the retyped one; on a match the target
                            // fragment gets request code 4 and result 16, the code is stored, the
                            // lock is turned on and the fragment is popped.
                            if (inputPassword.equals(firstPassword)) {
                                // success
                                if (getTargetFragment() != null)
                                    getTargetFragment().onActivityResult(4, 16, null);
                                ToastUtil.showToast(getActivity(), getString(R.string.msg_set_password_success), Toast.LENGTH_SHORT);
                                MainActivity.lockState = MainActivity.STATE_UNLOCKED;
                                prefs.edit().putString("password", firstPassword).apply();
                                prefs.edit().putBoolean("enable_app_lock", true).apply();
                                getActivity().getSupportFragmentManager().popBackStack();
                            } else {
                                ToastUtil.showToast(getActivity(), getString(R.string.msg_retype_pass_not_match), Toast.LENGTH_SHORT);
                                // A mismatch drops back to entering a new code, so both typings
                                // are done again.
                                state = STATE_SET_NEW;
                                titleText.setText(R.string.enter_new_password);
                                vibrator.vibrate(300);
                            }
                            break;
                        case STATE_CONFIRM_OLD:
                            // A wrong current code leaves the state unchanged, so the next four
                            // digits are checked against it again.
                            if (inputPassword.equals(savedPassword)) {
                                state = STATE_SET_NEW;
                                titleText.setText(R.string.enter_new_password);
                            } else {
                                ToastUtil.showToast(getActivity(), getString(R.string.msg_password_wrong), Toast.LENGTH_SHORT);
                                vibrator.vibrate(300);
                            }
                            break;
                    }
                    // Dots clear after every outcome here, including the successful pop.
                    for (int i = 0; i < 4; i++) {
                        dotViews[i].setImageResource(R.drawable.border_circle);
                    }
                    enteredCount = 0;
                }
            }, 300);
        }
    }
}
