package com.belderia.app;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;

public class MainActivityTest extends AppTestBase {

    @Test
    public void homeGreetsTheStoredDriver() throws Exception {
        MainActivity main = openMain();
        TextView welcome = (TextView) main.findViewById(R.id.welcome_text);
        assertEquals("Hello Ali Hassan, " + main.getString(R.string.welcome_text), welcome.getText().toString());
    }
}
