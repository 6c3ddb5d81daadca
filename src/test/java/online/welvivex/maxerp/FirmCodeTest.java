package online.welvivex.maxerp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FirmCodeTest {
    @Test
    public void cleanFoldsTurkishLettersAndSpaces() {
        assertEquals("cigdemisiksuper", FirmCode.clean(" Çiğdem Işık\tSÜPER "));
        assertEquals("iiiogsu", FirmCode.clean("İIıÖĞŞÜ"));
        assertEquals("", FirmCode.clean(null));
    }

    @Test
    public void validTakesALetterThenTwoToTwentyNine() {
        assertTrue(FirmCode.valid("ab1"));
        assertTrue(FirmCode.valid("a" + "1".repeat(29)));
        assertFalse(FirmCode.valid("ab"));
        assertFalse(FirmCode.valid("a" + "1".repeat(30)));
        assertFalse(FirmCode.valid("1ab"));
        assertFalse(FirmCode.valid("ab-c"));
        assertFalse(FirmCode.valid(null));
    }

    @Test
    public void addressesAndOrigins() {
        assertTrue(FirmCode.isAddress("localhost:8080"));
        assertTrue(FirmCode.isAddress("erp.firma.com"));
        assertFalse(FirmCode.isAddress("firma"));
        assertEquals("cari", FirmCode.fromOrigin("https://cari.app.example", "app.example"));
        assertEquals("https://erp.other.com", FirmCode.fromOrigin("https://erp.other.com", "app.example"));
        assertEquals("https://x.app.example", FirmCode.fromOrigin("https://x.app.example", "app.example"));
        assertEquals("", FirmCode.fromOrigin(null, "app.example"));
    }
}
