/*
 * Unit tests for the wildcard rules: ?, * and bracket classes on single names, nested brace
 * expansion, and listing matches inside a subfolder.
 */
package kmy.util.match;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The wildcard rules that NLST and LIST patterns go through. */
public class FileMatchingTest {
    /**
     * A fresh folder per test keeps each listing free of other tests' files.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    static boolean matches(String pattern, String name) {
        // The directory argument is null, so these cases check the name alone.
        return new FileMatchingFilter(pattern).accept(null, name);
    }

    @Test public void questionMarkAndStar() {
        assertTrue(matches("a?c", "abc"));
        assertFalse(matches("a?c", "ac"));
        assertTrue(matches("a*", "a"));
        assertTrue(matches("*b*c", "abxbyc"));
        // The whole name must match, and case counts.
        assertFalse(matches("*.txt", "a.txt.bak"));
        assertFalse(matches("A.txt", "a.txt"));
    }

    @Test public void characterClasses() {
        assertTrue(matches("[a-c]x", "bx"));
        assertFalse(matches("[a-c]x", "dx"));
        assertTrue(matches("[^a-c]x", "dx"));
        assertFalse(matches("[^a-c]x", "bx"));
        assertTrue(matches("[a]x", "ax"));
        assertTrue(matches("[ab]x", "ax"));
        // A ']' right after '[' or '[^' is a literal member of the class.
        assertTrue(matches("[]]x", "]x"));
        assertFalse(matches("[^]]x", "]x"));
    }

    @Test public void expandNestedBraces() {
        // Nested braces expand depth-first in written order.
        assertArrayEquals(new String[] {"xa.txt", "xb1.txt", "xb2.txt"}, FileMatchingPattern.expand("x{a,b{1,2}}.txt"));
    }

    @Test public void aFolderPartListsMatchesInsideIt() throws Exception {
        tmp.newFolder("sub");
        tmp.newFile("sub/a.txt");
        tmp.newFile("sub/b.dat");
        tmp.newFile("c.txt");
        Vector found = new Vector();
        new FileMatchingPattern("sub/*.txt").list(tmp.getRoot(), found);
        assertEquals(1, found.size());
        // Only sub/a.txt matches, returned with its folder prefix; c.txt sits outside sub.
        assertEquals("sub/a.txt", found.elementAt(0));
    }
}
