/*
 * Password prompt dialog with a password field and OK and Cancel buttons, titled through
 * MultiLangStrings for the owner's locale. Cancel cancels the dialog. OK does nothing until a
 * listener is set with setOnOkClickListener, and that listener can then read getPassword.
 * show(int) can add a countdown thread that cancels the dialog when it completes, and detaching
 * from the window hides the soft keyboard.
 */
package com.norrelio.adapi.android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.norrelio.util.Countdown;

public class LoginDialog extends Dialog {
    private EditText PasswordBox;
    private Button OkButton;
    private Button CancelButton;
    
    public String getPassword() {
        return PasswordBox.getText().toString();
    }

    public void setOnOkClickListener(View.OnClickListener listener) {
        OkButton.setOnClickListener(listener);
    }

    public LoginDialog(AdapiActivity owner) {
        super(owner);

        setTitle(MultiLangStrings.getString(owner, "Password"));

        RelativeLayout panel = new RelativeLayout(owner);

        PasswordBox = new EditText(owner);
        // Masks typed characters while keeping plain text input.
        PasswordBox.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
        PasswordBox.setText("");
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
                                                                             RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        // The ids let the buttons' BELOW and RIGHT_OF rules refer to these views, so they only
        // need to differ within this panel.
        PasswordBox.setId(22);
        PasswordBox.setLayoutParams(params);

        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params1.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        params1.addRule(RelativeLayout.BELOW, PasswordBox.getId());
        OkButton = new Button(owner);
        OkButton.setText(android.R.string.ok);
        OkButton.setId(33);
        OkButton.setLayoutParams(params1);

        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                                                              RelativeLayout.LayoutParams.WRAP_CONTENT);
        params2.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        params2.addRule(RelativeLayout.BELOW, PasswordBox.getId());
        // Cancel is placed below the field and to the right of OK.
        params2.addRule(RelativeLayout.RIGHT_OF, OkButton.getId());
        CancelButton = new Button(owner);
        CancelButton.setText(android.R.string.cancel);
        CancelButton.setId(44);
        CancelButton.setLayoutParams(params2);
        CancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        panel.addView(PasswordBox);
        panel.addView(OkButton);
        panel.addView(CancelButton);

        setContentView(panel);
    }

    /**
     * Countdown thread of the most recent showing, kept so the next showing can interrupt it.
     */
    private Thread mThread;

    public void show(final int timount_ms) {
        // With a zero or negative timeout no show listener is set here, so a listener set by an
        // earlier call to show(int) stays registered and still starts a countdown.
        if(timount_ms > 0) {
            setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    // The countdown of an earlier showing is stopped, so it cannot cancel this one.
                    if (mThread != null) mThread.interrupt();
                    // Built with the timeout and a 1000 ms step; only onCompleted acts, cancelling
                    // the dialog if it is still on screen once the countdown completes.
                    mThread = new Thread(new Countdown(timount_ms, 1000, new Countdown.CountdownCallback() {
                        @Override
                        public void onTick(int passedInMilliseconds) {

                        }

                        @Override
                        public void onCompleted() {
                            if (LoginDialog.this.isShowing())
                                LoginDialog.this.cancel();
                        }

                        @Override
                        public void onInterrupted() {
        
                        }
                    }));
                    LoginDialog.this.mThread.start();
                }
            });

        }
        show();
    }

    @Override
    public void onDetachedFromWindow(){
        super.onDetachedFromWindow();
        // Hides the keyboard that the password field may have opened, using the field's window
        // token.
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(PasswordBox.getWindowToken(), 0);
    }
}
