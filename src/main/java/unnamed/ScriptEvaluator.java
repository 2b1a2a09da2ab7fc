/*
 * Parses and computes a formula in one pass by recursive descent: evaluate calls parseSum, which
 * calls parseProduct, which calls parseFactor. As a result unary signs and parentheses bind
 * tightest, and * / % come before + and -. text and pos are per-call state that evaluate resets,
 * so one instance can evaluate many formulas, but only one at a time. Syntax, division-by-zero and
 * context errors all surface as ScriptException.
 */
package unnamed;

/**
 * Evaluates an integer formula such as "lv*2+10" or "(lv+6)*(lv+6)*2": numbers, the variable lv,
 * + - * / %, unary minus and parentheses. lv is the level of the context object, chosen by kind:
 * 2 mount (ItemSlot), 5 hero (PlayerStats), 6 pet (Hero), 7 skill or equipment (Attribute), 8 a String
 * holding the level.
 */
public final class ScriptEvaluator {
    private final Object context;
    private final int kind;
    private String text;
    private int pos;

    public ScriptEvaluator(Object context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    public final long evaluate(String expression) throws ScriptException {
        if (expression == null) {
            throw new ScriptException("no formula");
        }
        text = expression;
        pos = 0;
        long value = parseSum();
        skipSpaces();
        // Text left over after a full sum is rejected, so "lvl" reads lv and then fails on the
        // trailing l.
        if (pos != text.length()) {
            throw new ScriptException("unexpected '" + text.charAt(pos) + "' in " + text);
        }
        return value;
    }

    private long parseSum() throws ScriptException {
        long value = parseProduct();
        while (true) {
            skipSpaces();
            if (accept('+')) {
                value += parseProduct();
            } else if (accept('-')) {
                value -= parseProduct();
            } else {
                return value;
            }
        }
    }

    /**
     * Operators of equal precedence group left, e.g. 8/2*3 is 12; / and % truncate toward zero as
     * Java long arithmetic does, so -7/2 is -3.
     */
    private long parseProduct() throws ScriptException {
        long value = parseFactor();
        while (true) {
            skipSpaces();
            char op = pos < text.length() ? text.charAt(pos) : 0;
            if (op != '*' && op != '/' && op != '%') {
                return value;
            }
            pos++;
            long right = parseFactor();
            if (op == '*') {
                value *= right;
            } else if (right == 0) {
                throw new ScriptException("division by zero in " + text);
            } else if (op == '/') {
                value /= right;
            } else {
                value %= right;
            }
        }
    }

    /**
     * Unary signs recurse, so --3 is 3, and digits are tried before lv; with lv 4 the formula
     * (lv+6)*(lv+6)*2 gives 10*10*2 = 200.
     */
    private long parseFactor() throws ScriptException {
        skipSpaces();
        if (accept('-')) {
            return -parseFactor();
        }
        if (accept('+')) {
            return parseFactor();
        }
        if (accept('(')) {
            long value = parseSum();
            skipSpaces();
            if (!accept(')')) {
                throw new ScriptException("missing ')' in " + text);
            }
            return value;
        }
        int start = pos;
        while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
            pos++;
        }
        if (pos > start) {
            return Long.parseLong(text.substring(start, pos));
        }
        if (text.startsWith("lv", pos)) {
            pos += 2;
            return level();
        }
        throw new ScriptException("bad formula: " + text);
    }

    /**
     * A context of the wrong type, a null context or a String that is not a number raises a
     * runtime exception, which is rethrown as ScriptException.
     */
    private int level() throws ScriptException {
        try {
            switch (kind) {
                case 2:
                    return ((ItemSlot) context).level;
                case 5:
                    return ((PlayerStats) context).level;
                case 6:
                    return ((Hero) context).level;
                case 7:
                    return ((Attribute) context).level;
                case 8:
                    return Integer.parseInt(((String) context).trim());
                default:
                    break;
            }
        } catch (RuntimeException e) {
            throw new ScriptException("no level in context of kind " + kind);
        }
        throw new ScriptException("unknown context kind " + kind);
    }

    private boolean accept(char c) {
        if (pos < text.length() && text.charAt(pos) == c) {
            pos++;
            return true;
        }
        return false;
    }

    /**
     * Only the space character is skipped, so a tab ends as a bad-formula or unexpected-character
     * error.
     */
    private void skipSpaces() {
        while (pos < text.length() && text.charAt(pos) == ' ') {
            pos++;
        }
    }
}
