package com.belvivo.dataschool;

import android.widget.ListView;
import android.widget.TextView;

import com.belvivo.dataschool.cdjitou.R;
import com.belvivo.dataschool.data.MenuItem2;

import org.junit.Test;

/**
 * The README's start command: LoginActivity from its launcher intent in Robolectric, against the stand-in
 * school server, signs in with a seeded account (-Daccount, -Dpassword) and prints what the main screen shows.
 * Not part of the test run (surefire excludes it); run it with -Dtest=AppStart.
 */
public class AppStart extends AppTestBase {
    @Test
    public void start() {
        // The defaults are the account and password that signIn and signInAs use elsewhere, so the
        // command works with no -D options.
        String account = System.getProperty("account", "teacher1");
        System.out.println("server: " + server().getBaseUrl());
        System.out.println("signing in as " + account);
        MainActivity main = signIn(account, System.getProperty("password", "123456"));
        TextView title = main.findViewById(R.id.title_label);
        // signIn returns only after content_main holds a fragment, so getClass never meets null
        // here; the title label may be absent, hence the null check.
        System.out.println("main screen: " + main.getSupportFragmentManager().findFragmentById(R.id.content_main)
                .getClass().getSimpleName() + (title == null ? "" : ", title \"" + title.getText() + "\""));
        ListView drawer = main.findViewById(R.id.left_drawer);
        System.out.println("drawer menu:");
        // This stops one short of the adapter count, so only the rows before the last are cast to
        // MenuItem2 and printed.
        for (int i = 0; i < drawer.getAdapter().getCount() - 1; i++) {
            MenuItem2 item = (MenuItem2) drawer.getAdapter().getItem(i);
            System.out.println("  " + item.getName() + " (" + item.getFunction() + ")");
        }
    }
}
