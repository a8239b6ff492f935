package com.prinenix.onlinetracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends StandInBase {

    @Test
    public void emptyUserNameIsRefusedAndNothingIsSent() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.editTextPassword)).setText("user123");
        login.findViewById(R.id.buttonLogin).performClick();
        assertEquals(login.getString(R.string.login_empty_message), ShadowToast.getTextOfLatestToast());
        assertFalse(server.hasValidToken("user"));
        assertFalse(login.isFinishing());
    }

    @Test
    public void signInOpensHome() {
        assertTrue(signIn("user", "user123") instanceof TabTwoActivity);
        assertTrue(server.hasValidToken("user"));
    }
}
