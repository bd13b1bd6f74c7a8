package com.meta.android.mpg.mix.loginui;

import android.app.Activity;
import android.view.View;

import com.meta.android.mpg.mix.phonelogin.PhoneLoginService;

/**
 * Click on the get-code button: blocks further clicks and asks for an SMS code for the phone in
 * the input; GetCodeCallback handles the answer.
 */
class GetCodeClickListener implements View.OnClickListener {
    final LoginImpl loginImpl;
    final Activity activity;

    GetCodeClickListener(LoginImpl loginImpl, Activity activity) {
        this.loginImpl = loginImpl;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Blocked before sending so a second tap can't request another code. Nothing in this class
        // makes the button clickable again.
        loginImpl.getCodeButton.setClickable(false);
        // Trimmed, so leading or trailing spaces never reach the server.
        String phone = loginImpl.phoneInput.getText().toString().trim();
        PhoneLoginService.getInstance().getSmsCode(phone, new GetCodeCallback(this));
    }
}
