/*
 * Checks four static helpers by example: conversions between a dash-separated date text, a
 * 14-digit form and Date, the joining and splitting of staff ids, taking the first seven digits of
 * a number string, and deleting UUID-named files from the working directory.
 */
package com.elreno.base.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.text.ParseException;
import java.util.Date;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class UtilJobsTest {

    @Test
    void delFormatHelperConvertsBetweenFormats() throws ParseException {
        assertEquals("20240305140709", DelFormatHelper.getNowTimeForString("2024-03-05 14:07:09"));
        Date d = DelFormatHelper.fromSdf14ToDate("20240305140709");
        assertEquals("2024-03-05 14:07:09", DelFormatHelper.fromDateToSdf(d));
        assertEquals("20240305140709000", DelFormatHelper.fromDateToSdf17(d));
        assertEquals("2024-03-05", DelFormatHelper.fromDateToStr(d));
        // Parsing the same text without its seconds gives an instant 9 seconds (9000 ms) earlier,
        // so the minute form drops the seconds rather than rounding them.
        assertEquals(d.getTime() - 9000, DelFormatHelper.fromStrymdhmToDate("2024-03-05 14:07").getTime());
        Integer[] months = DelFormatHelper.getOldSexMonthBefNow();
        assertEquals(6, months.length);
        assertTrue(months[0] > months[5]);
        assertThrows(ParseException.class, () -> DelFormatHelper.fromSdfToDate("2024/03/05"));
    }

    @Test
    void staffUtilsJoinsAndSplits() {
        assertEquals("11_8001", StaffUtils.getOldStaffId("11", "8001"));
        assertNull(StaffUtils.getOldStaffId(" ", "8001"));
        assertEquals("8001", StaffUtils.splitStaffId("11_8001"));
        // A three-digit prefix comes back unchanged, so splitting does not simply cut at the first
        // underscore; the empty id gives null.
        assertEquals("111_8001", StaffUtils.splitStaffId("111_8001"));
        assertNull(StaffUtils.splitStaffId(""));
    }

    @Test
    void numUtilsTakesTheFirstSevenDigits() {
        assertEquals(Long.valueOf(1861234), NumUtils.getNumH3("18612345678"));
        assertThrows(StringIndexOutOfBoundsException.class, () -> NumUtils.getNumH3("186"));
    }

    @Test
    void deleteHsfUUIDFileRemovesOnlyUuidNamedFiles() throws Exception {
        File dir = new File(System.getProperty("user.dir"));
        File uuid = new File(dir, UUID.randomUUID().toString());
        // The kept file's name starts with 'keep-' and it sits under target, so it is not a bare
        // UUID name in the working directory.
        File other = new File(dir, "target/keep-" + UUID.randomUUID());
        assertTrue(uuid.createNewFile());
        other.getParentFile().mkdirs();
        assertTrue(other.createNewFile());
        DeleteHsfUUIDFileUtils.deleteHsfUUIDFile();
        assertFalse(uuid.exists());
        assertTrue(other.exists());
    }
}
