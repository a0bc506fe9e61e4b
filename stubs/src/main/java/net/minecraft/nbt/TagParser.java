// Stand-in for Minecraft's TagParser: reads SNBT text (compounds, lists, quoted or bare strings, numbers with b/s/L/f/d suffixes, true/false) into tags.
package net.minecraft.nbt;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.regex.Pattern;

public final class TagParser {
    private static final Pattern INT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");
    private static final Pattern INTEGER_SUFFIXED = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)[bBsSlL]");
    /**
     * Unlike Minecraft, whose unsuffixed decimals need a dot, this also matches digits alone or
     * digits with only an exponent, so 007 or 1e5 become doubles here where Minecraft keeps them
     * as text.
     */
    private static final Pattern DECIMAL = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?", Pattern.CASE_INSENSITIVE);
    private static final Pattern DECIMAL_SUFFIXED = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?[fd]", Pattern.CASE_INSENSITIVE);

    private final String text;
    private int cursor;

    private TagParser(String text) {
        this.text = text;
    }

    /** The compound written in {@code snbt}; anything malformed, or text after it, throws. */
    public static CompoundTag parseTag(String snbt) throws CommandSyntaxException {
        TagParser parser = new TagParser(snbt);
        parser.skipWhitespace();
        CompoundTag tag = parser.readCompound();
        parser.skipWhitespace();
        if (parser.cursor < snbt.length()) {
            throw parser.error("Unexpected trailing data");
        }
        return tag;
    }

    static boolean isUnquoted(String s) {
        return !s.isEmpty() && s.chars().allMatch(TagParser::isBareChar);
    }

    private static boolean isBareChar(int c) {
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                || c == '_' || c == '-' || c == '.' || c == '+';
    }

    private CommandSyntaxException error(String message) {
        return new CommandSyntaxException(message + " at position " + cursor + ": " + text);
    }

    private void skipWhitespace() {
        while (cursor < text.length() && Character.isWhitespace(text.charAt(cursor))) {
            cursor++;
        }
    }

    private boolean canRead() {
        return cursor < text.length();
    }

    private void expect(char c) throws CommandSyntaxException {
        skipWhitespace();
        if (!canRead() || text.charAt(cursor) != c) {
            throw error("Expected '" + c + "'");
        }
        cursor++;
    }

    private Tag readValue() throws CommandSyntaxException {
        skipWhitespace();
        if (!canRead()) {
            throw error("Expected value");
        }
        char c = text.charAt(cursor);
        if (c == '{') {
            return readCompound();
        }
        if (c == '[') {
            return readList();
        }
        if (c == '"' || c == '\'') {
            return new StringTag(readQuoted());
        }
        String bare = readBare();
        if (bare.isEmpty()) {
            throw error("Expected value");
        }
        return typed(bare);
    }

    private CompoundTag readCompound() throws CommandSyntaxException {
        expect('{');
        CompoundTag tag = new CompoundTag();
        skipWhitespace();
        if (canRead() && text.charAt(cursor) == '}') {
            cursor++;
            return tag;
        }
        // A comma must be followed by another entry here, so {a:1,} throws, while Minecraft's
        // parser accepts the trailing comma.
        while (true) {
            skipWhitespace();
            if (!canRead()) {
                throw error("Expected key");
            }
            char c = text.charAt(cursor);
            String key = (c == '"' || c == '\'') ? readQuoted() : readBare();
            if (key.isEmpty()) {
                throw error("Expected key");
            }
            expect(':');
            tag.put(key, readValue());
            skipWhitespace();
            if (canRead() && text.charAt(cursor) == ',') {
                cursor++;
                continue;
            }
            expect('}');
            return tag;
        }
    }

    private ListTag readList() throws CommandSyntaxException {
        expect('[');
        ListTag list = new ListTag();
        skipWhitespace();
        if (canRead() && text.charAt(cursor) == ']') {
            cursor++;
            return list;
        }
        // Neither trailing commas nor typed arrays such as [I;1,2] are read here, and elements of
        // mixed types are kept, all unlike Minecraft's list parsing.
        while (true) {
            list.add(readValue());
            skipWhitespace();
            if (canRead() && text.charAt(cursor) == ',') {
                cursor++;
                continue;
            }
            expect(']');
            return list;
        }
    }

    private String readQuoted() throws CommandSyntaxException {
        char quote = text.charAt(cursor++);
        StringBuilder sb = new StringBuilder();
        while (canRead()) {
            char c = text.charAt(cursor++);
            if (c == '\\') {
                if (!canRead()) {
                    break;
                }
                char escaped = text.charAt(cursor++);
                // Both quote marks may be escaped in either kind of string here, while Brigadier's
                // reader, used by Minecraft, takes only an escaped backslash or the closing quote.
                if (escaped != '\\' && escaped != '"' && escaped != '\'') {
                    throw error("Invalid escape '\\" + escaped + "'");
                }
                sb.append(escaped);
            } else if (c == quote) {
                return sb.toString();
            } else {
                sb.append(c);
            }
        }
        throw error("Unclosed quoted string");
    }

    private String readBare() {
        int start = cursor;
        while (canRead() && isBareChar(text.charAt(cursor))) {
            cursor++;
        }
        return text.substring(start, cursor);
    }

    /** A bare word is a number when it reads as one (in range), a byte for true/false, otherwise text. */
    private static Tag typed(String s) {
        try {
            if (INT.matcher(s).matches()) {
                return new NumericTag(Integer.parseInt(s));
            }
            if (INTEGER_SUFFIXED.matcher(s).matches()) {
                String digits = s.substring(0, s.length() - 1);
                switch (Character.toLowerCase(s.charAt(s.length() - 1))) {
                    case 'b':
                        return new NumericTag(Byte.parseByte(digits));
                    case 's':
                        return new NumericTag(Short.parseShort(digits));
                    default:
                        return new NumericTag(Long.parseLong(digits));
                }
            }
            if (DECIMAL_SUFFIXED.matcher(s).matches()) {
                String digits = s.substring(0, s.length() - 1);
                return Character.toLowerCase(s.charAt(s.length() - 1)) == 'f'
                        ? new NumericTag(Float.parseFloat(digits))
                        : new NumericTag(Double.parseDouble(digits));
            }
            if (DECIMAL.matcher(s).matches()) {
                return new NumericTag(Double.parseDouble(s));
            }
        } catch (NumberFormatException e) {
            // Out of range for its type: kept as text below.
        }
        if (s.equalsIgnoreCase("true")) {
            return new NumericTag((byte) 1);
        }
        if (s.equalsIgnoreCase("false")) {
            return new NumericTag((byte) 0);
        }
        return new StringTag(s);
    }
}
