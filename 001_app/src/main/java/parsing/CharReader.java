package parsing;

import com.sun.tools.javac.file.JavacFileManager;
import com.sun.tools.javac.util.Log;
import com.sun.tools.javac.util.ArrayUtils;
import com.sun.tools.javac.util.Name;
import com.sun.tools.javac.util.Names;

import java.nio.CharBuffer;
import java.util.Arrays;

public class CharReader
{
    public static final boolean surrogatesSupported;

    static {
        surrogatesSupported = checkSurrogateSupport();
    }

    public char[] input, outBuf;

    public int pos, escapeEnd = -1;

    public final int inputLength;

    public int bufLen;

    public Log log;

    public Names names;

    public char current;

    public static boolean checkSurrogateSupport() {

        try {
            Character.isHighSurrogate('a');

            return true;
        }
        catch (NoSuchMethodError ex) {
            return false;
        }
    }

    public CharReader(ScannerFactory fac, CharBuffer buf) {

        this(fac, JavacFileManager.toArray(buf), buf.limit());
    }

    public CharReader(ScannerFactory fac, char[] input, int inputLength)
    {
        this.outBuf = new char[128];

        this.log = fac.log;

        this.names = fac.names;

        // When the array has no spare slot, a trailing whitespace char is dropped to make room for
        // the sentinel; otherwise the array is copied one longer. For example, "ab" becomes length
        // 3 with the sentinel at index 2, while "ab " keeps length 3 and its space is overwritten.
        // When no copy is made, the sentinel is written into the caller's own array.
        if (inputLength == input.length) {
            if (input.length > 0 && Character.isWhitespace(input[input.length - 1])) {
                inputLength--;
            }
            else {
                input = Arrays.copyOf(input, inputLength + 1);
            }
        }

        this.input = input;

        this.inputLength = inputLength;

        // Sentinel character marking the end of the input
        input[inputLength] = '\u001a';

        // Starting at -1 lets the first next() load index 0 into current.
        pos = -1;

        this.next();
    }

    public String getString() {
        return new String(outBuf, 0, bufLen);
    }

    public void scanUnicodeEscape() {

        if (current != '\\')
            return;

        // A backslash that was itself decoded from an escape ending here is not scanned again.
        if (escapeEnd == pos)
            return;

        pos = pos + 1;

        current = input[pos];

        if (current != 'u') {
            pos = pos - 1;

            current = '\\';

            return;
        }

        while (true) {

            pos = pos + 1;

            current = input[pos];

            if (current != 'u')
                break;
        }

        int limit = pos + 3;

        if (limit < inputLength)
        {
            int d = scanDigit(pos, 16);

            int code = d;

            while (pos < limit && d >= 0)
            {
                pos = pos + 1;

                current = input[pos];

                d = scanDigit(pos, 16);

                code = (code << 4) + d;
            }
            if (d >= 0)
            {
                current = (char) code;

                escapeEnd = pos;

                return;
            }
        }

        log.error(pos, "illegal.unicode.esc");

    }

    public int scanDigit(int pos, int base) {

        // Reads current rather than input[pos], and pos only serves as the error position. A
        // non-ASCII digit that Character.digit accepts is reported, and current is replaced by its
        // ASCII form.
        char c = current;

        int d = Character.digit(c, base);

        if (d >= 0 && c > 0x7f) {
            log.error(pos+1, "illegal.nonascii.digit");

            current = "0123456789abcdef".charAt(d);
        }

        return d;
    }

    public char[] getInputCopy()
    {
        // The sentinel is left out of the copy.
        char[] newArr = new char[inputLength];

        System.arraycopy(input, 0, newArr, 0, inputLength);

        return newArr;
    }

    public char[] copyRange(int start, int end) {
        char[] newArr = new char[end - start];

        System.arraycopy(input, start, newArr, 0, end - start);

        return newArr;
    }

    public boolean isEscapeEnd() {
        return escapeEnd == pos;
    }

    public Name getName() {

        return names.fromChars(outBuf, 0, bufLen);
    }

    public char peekNext() {

        return input[pos + 1];
    }

    public void putChar(char c) {
        appendChar(c, false);
    }

    public void appendChar(char c, boolean scanNext)
    {
        // ArrayUtils.ensureCapacity grows outBuf when bufLen is past its end.
        outBuf = ArrayUtils.ensureCapacity(outBuf, bufLen);

        outBuf[bufLen++] = c;

        if (scanNext) {
            next();
        }
    }

    public void putCurrent(boolean scanNext)
    {
        appendChar(current, scanNext);
    }

    public void next() {
        // Once pos reaches inputLength, current stays on the sentinel and further calls change
        // nothing.
        if (pos < inputLength) {
            pos++;

            current = input[pos];

            if (current == '\\')
                scanUnicodeEscape();
        }
    }

    public void scanNext()
    {
        next();

        if (current == '\\')
        {
            // For a doubled backslash that did not come from an escape, pos skips the second
            // backslash while current stays a backslash.
            if (peekNext() == '\\' && !isEscapeEnd()) {
                advancePosition();
            }
            else {

                scanUnicodeEscape();
            }
        }
    }

    /**
     * On a surrogate pair, returns the high half and leaves current on the low half; otherwise
     * returns '\0'.
     */
    public char scanSurrogatePair() {

        if (surrogatesSupported && Character.isHighSurrogate(current)) {

            char high = current;

            next();

            if (Character.isLowSurrogate(current)) {
                return high;
            }
            else {
                current = high;
            }
        }

        return '\0';
    }

    public void advancePosition() {
        ++pos;
    }

}
