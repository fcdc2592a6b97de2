package com.qmzn.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TeaTest {

    @Test
    public void roundTripOfIceCredentials() {
        for (String s : new String[] {"", "turnuser", "1700000000:user-42", "密码p@ss"}) {
            String c = Tea.encrypt(s);
            assertNotEquals(s, c);
            assertEquals(s, Tea.decrypt(c));
        }
    }

    @Test
    public void garbageGivesNull() {
        assertNull(Tea.decrypt("turnuser"));
        assertNull(Tea.decrypt("0123456789abcdeg"));
        assertNull(Tea.decrypt("0123456789abcdef"));
        assertNull(Tea.decrypt(null));
    }
}
