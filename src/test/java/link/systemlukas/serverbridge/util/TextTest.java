package link.systemlukas.serverbridge.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TextTest {
    @Test
    void dropsControlCharactersAndSectionSignsAndFoldsWhitespace() {
        assertEquals("a b c d", Text.clean("  a\u0007b §c \n\t d ", 100));
    }

    @Test
    void cutsToMaxLengthWithAnEllipsis() {
        assertEquals("abcde", Text.clean("abcde", 5));
        assertEquals("abcd…", Text.clean("abcdef", 5));
    }
}
