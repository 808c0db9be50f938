package com.obderel.webrecord;

import static com.obderel.webrecord.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;

import bookingstub.BookingServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The phone step, the SMS code step, finishing registration, the toolbar's back icon. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private final SharedPreferences user =
            RuntimeEnvironment.getApplication().getSharedPreferences("UserParams", Context.MODE_PRIVATE);

    @Test
    public void consentShowsTheSubmitButtonAndAValidPhoneAsksForTheCode() throws Exception {
        EnterPhone enter = chooseSite();
        View submit = enter.findViewById(R.id.AvtorizationSubmitButton);
        assertFalse(submit.isShown());

        ((SwitchCompat) view(enter, R.id.policyChecker)).setChecked(true);
        assertTrue(submit.isShown());
        assertEquals(View.GONE, enter.findViewById(R.id.Policyblock).getVisibility());
        assertEquals("1", user.getString("policy", ""));

        EditText phone = view(enter, R.id.EnteredPhone);
        phone.setText("79001234");
        submit.performClick();
        assertEquals("Некорректно введен номер телефона", ShadowToast.getTextOfLatestToast());
        assertEquals(null, next(enter));

        phone.setText("+7 (900) 55");
        submit.performClick();
        settle();
        assertEquals("Некорректный номер телефона", ShadowToast.getTextOfLatestToast());
        assertTrue(submit.isShown());
        assertTrue(phone.isShown());
        assertFalse(enter.findViewById(R.id.progressBar).isShown());

        phone.setText("79005550011");
        whileServerHolds(submit::performClick);
        Intent codeStep = next(enter);
        assertEquals(AvtorizationShowSymbols.class.getName(), codeStep.getComponent().getClassName());
        assertEquals("79005550011", new JSONObject(codeStep.getStringExtra("resonseJson")).getString("phone"));
    }

    @Test
    public void theSentCodeSignsInAndAWrongOrShortCodeIsRefused() throws Exception {
        String phone = newPhone();
        AvtorizationShowSymbols symbols = enterPhone(phone);
        assertTrue(text(symbols, R.id.SymbolsViewDesc).contains(phone));
        String code = BookingServer.codeSentTo(phone);
        assertNotNull(code);

        typeCode(symbols, code.substring(0, 3));
        assertTrue(symbols.findViewById(R.id.Symbol4).hasFocus());
        symbols.findViewById(R.id.SymbolsSubmitButton).performClick();
        assertEquals("Некорректно введен код, пожалуйста, заполните все поля", ShadowToast.getTextOfLatestToast());

        typeCode(symbols, code.equals("0000") ? "1111" : "0000");
        symbols.findViewById(R.id.SymbolsSubmitButton).performClick();
        settle();
        assertEquals("Неверный код подтверждения", ShadowToast.getTextOfLatestToast());
        assertTrue(symbols.findViewById(R.id.EnterSymbolsInputs).isShown());
        assertFalse(user.contains("id"));

        whileSiteUnreachable(symbols.findViewById(R.id.SymbolsSubmitButton)::performClick);
        assertEquals("Что-то пошло не так, сервер не отвечает", ShadowToast.getTextOfLatestToast());
        assertTrue(symbols.findViewById(R.id.EnterSymbolsInputs).isShown());
        assertTrue(symbols.findViewById(R.id.EnterSymbolsInputs2).isShown());
        assertFalse(symbols.findViewById(R.id.progressBar).isShown());

        symbols.clearAll(null);
        assertEquals("", text(symbols, R.id.Symbol1));
        typeCode(symbols, code);
        whileServerHolds(symbols.findViewById(R.id.SymbolsSubmitButton)::performClick);
        assertEquals(FinalRegistration.class.getName(), next(symbols).getComponent().getClassName());
        assertEquals(phone, user.getString("username", ""));
        assertFalse(user.getString("id", "").isEmpty());
        assertEquals("", user.getString("name", "x"));
    }

    @Test
    public void theSeededClientGoesStraightToOrders() throws Exception {
        assertEquals(orders.class.getName(), signIn(CLIENT_PHONE).getComponent().getClassName());
        assertEquals("Иван Петров", user.getString("name", ""));
    }

    @Test
    public void finishingRegistrationChecksNameAndEmailThenSavesThem() throws Exception {
        FinalRegistration form = open(signIn(newPhone()));
        EditText name = view(form, R.id.EnteredName);
        EditText email = view(form, R.id.EnteredEmail);
        View submit = form.findViewById(R.id.FinalRegistrationSubmitButton);

        submit.performClick();
        assertEquals("Необходимо заполнить имя", ShadowToast.getTextOfLatestToast());
        name.setText("Мария");
        email.setText("maria@example");
        submit.performClick();
        assertEquals("Некорректно заполнено поле Email", ShadowToast.getTextOfLatestToast());
        assertEquals(null, next(form));

        email.setText("maria@example.com");
        whileServerHolds(submit::performClick);
        assertEquals(orders.class.getName(), next(form).getComponent().getClassName());
        assertEquals("Мария", user.getString("name", ""));
        assertEquals("maria@example.com", user.getString("email", ""));

        user.edit().putString("name", "").commit();
        open(orders.class);
        assertEquals("Мария", user.getString("name", ""));
    }

    @Test
    public void toolbarBackLeadsToThePreviousStep() throws Exception {
        AvtorizationShowSymbols symbols = enterPhone(newPhone());
        pressHome(symbols);
        assertEquals(EnterPhone.class.getName(), next(symbols).getComponent().getClassName());

        EnterPhone enter = open(EnterPhone.class);
        pressHome(enter);
        assertEquals(MainActivity.class.getName(), next(enter).getComponent().getClassName());
    }
}
