/*
 * Checks that greeting "you" gives exactly "Hello, you" in the Maven example.
 */
package example;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GreeterTest {
    @Test
    public void greets() {
        assertEquals("Hello, you", new Greeter().greet("you"));
    }
}
