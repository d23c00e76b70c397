/*
 * Checks that each account form rejects bad input on the device itself. Each test starts a screen
 * through Host, fills its fields, taps submit, and uses refusedLocally to confirm that the backend
 * counter for the matching path did not move and that no other activity was started. Each test
 * then checks that the expected error appears as a field message, a visible error view or a toast.
 */
package com.altavel.dating.bbw.wink;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.altavel.dating.bbw.wink.presentation.activity.ForgetPwdActivity;
import com.altavel.dating.bbw.wink.presentation.activity.LoginActivity;
import com.altavel.dating.bbw.wink.presentation.activity.RegActivity;
import com.altavel.dating.bbw.wink.presentation.activity.SignInActivity;
import com.altavel.dating.bbw.wink.presentation.view.input.SmartTextInputLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import standin.Standins;

/** The account forms refuse a harmless mistake (empty email, bad email, short password) before any request. */
@RunWith(StandinRunner.class)
public class AccountFormsTest {
    @After
    public void tearDown() {
        // Closes the screens opened through Host after every test, so no activity carries over
        // into the next test.
        Host.closeAll();
    }

    @Test
    public void registerTabRefusesABadEmail() {
        Activity screen = Host.start(SignInActivity.class, new Intent());
        // Tapping register first brings up the registration fields that are filled next.
        Host.click(screen, R.id.register);
        ((EditText) screen.findViewById(R.id.reg_email)).setText("ann@example");
        ((EditText) screen.findViewById(R.id.reg_password)).setText("secret12");
        // "ann@example" has no dot after the @, so the email check must fail before
        // base/check_email is called.
        refusedLocally("base/check_email", screen, R.id.reg_button);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.reg_error_email).getVisibility());
    }

    @Test
    public void loginTabRefusesAShortPassword() {
        Activity screen = Host.start(SignInActivity.class, new Intent());
        Host.click(screen, R.id.login_input);
        ((EditText) screen.findViewById(R.id.login_email)).setText("ann@example.com");
        ((EditText) screen.findViewById(R.id.login_password)).setText("abc");
        // "abc" is three characters long. This form reports the error as a toast, which
        // ShadowToast reads back.
        refusedLocally("base/sign_in", screen, R.id.login_button);
        assertEquals(screen.getString(R.string.password_least), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginRefusesAnEmptyEmail() {
        Activity screen = Host.start(LoginActivity.class, new Intent());
        ((SmartTextInputLayout) screen.findViewById(R.id.login_password_layout)).setInputText("secret12");
        // Only the password is filled in, so the empty email alone must block base/sign_in.
        refusedLocally("base/sign_in", screen, R.id.login_button);
        assertEquals(screen.getString(R.string.email_empty), error(screen, R.id.login_email_layout));
    }

    @Test
    public void accountStepRefusesAShortPassword() {
        Activity screen = Host.start(RegActivity.class, new Intent());
        ((SmartTextInputLayout) screen.findViewById(R.id.sign_up_name_layout)).setInputText("Ann");
        ((SmartTextInputLayout) screen.findViewById(R.id.sign_up_email_layout)).setInputText("ann@example.com");
        ((SmartTextInputLayout) screen.findViewById(R.id.sign_up_password_layout)).setInputText("abc");
        // "abc" falls short of the six characters named by password_less_6_char, so
        // base/check_email must stay untouched.
        refusedLocally("base/check_email", screen, R.id.sign_up_button);
        assertEquals(screen.getString(R.string.password_less_6_char), error(screen, R.id.sign_up_password_layout));
    }

    @Test
    public void forgotPasswordRefusesABadEmail() {
        Activity screen = Host.start(ForgetPwdActivity.class, new Intent());
        ((SmartTextInputLayout) screen.findViewById(R.id.forget_password_email_layout)).setInputText("ann.example.com");
        // "ann.example.com" has no @, so the form must reject it before base/forgot_pwd is called.
        refusedLocally("base/forgot_pwd", screen, R.id.forget_password_button);
        assertEquals(screen.getString(R.string.email_format_error), error(screen, R.id.forget_password_email_layout));
    }

    /** Taps the button; the path gets no request and no other screen opens. */
    static void refusedLocally(String path, Activity screen, int button) {
        // The counter is read before the tap, so the check compares against earlier requests
        // rather than against zero.
        int before = Standins.backend().served(path);
        Host.click(screen, button);
        try {
            // The pause gives a request sent from a background thread time to reach the counter
            // before it is read again.
            Thread.sleep(300);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        Host.idle(0);
        // The path doubles as the assertion message, so a failure names the endpoint that was
        // called.
        assertEquals(path, before, Standins.backend().served(path));
        // A null started intent means the tap did not move to another screen.
        assertEquals(null, Host.startedIntent(screen));
    }

    private static String error(Activity screen, int layout) {
        // Reads the error text from the layout's second child, so this relies on
        // SmartTextInputLayout keeping its error view at index 1.
        return ((TextView) ((SmartTextInputLayout) screen.findViewById(layout)).getChildAt(1)).getText().toString();
    }
}
