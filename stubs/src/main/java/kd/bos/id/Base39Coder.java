/* Stand-in for the platform's id coder: writes a long (as unsigned) in base 39. */
package kd.bos.id;

public final class Base39Coder {

    private static final char[] DIGITS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ+/=".toCharArray();

    private Base39Coder() {
    }

    public static String toString(long value) {
        if (value == 0) {
            return "0";
        }
        StringBuilder sb = new StringBuilder();
        long v = value;
        while (v != 0) {
            sb.append(DIGITS[(int) Long.remainderUnsigned(v, DIGITS.length)]);
            v = Long.divideUnsigned(v, DIGITS.length);
        }
        return sb.reverse().toString();
    }
}
