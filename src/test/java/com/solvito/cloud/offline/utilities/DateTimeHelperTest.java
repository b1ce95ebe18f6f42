package com.solvito.cloud.offline.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Date;

import org.junit.Test;

public class DateTimeHelperTest {

    @Test
    public void storedFormRoundTrips() {
        Date date = DateTimeHelper.getDateTime("05/03/2024 14:07:09");
        assertEquals("05/03/2024 14:07:09", DateTimeHelper.dateToString(date));
    }

    @Test
    public void nullGivesNullBothWays() {
        assertNull(DateTimeHelper.getDateTime(null));
        assertNull(DateTimeHelper.dateToString(null));
    }

    @Test
    public void textNotInStoredFormGivesNull() {
        assertNull(DateTimeHelper.getDateTime("null"));
        assertNull(DateTimeHelper.getDateTime(String.valueOf(new Date())));
    }
}
