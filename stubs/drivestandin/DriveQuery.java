/*
 * Stand-in for the search-query language of Google Drive v2's files.list (the q= parameter), as
 * the Drive servers read it. Part of the local Drive stand-in server (see DriveServer).
 * It parses the subset the app sends, for real:
 *   terms   'id' in parents | field op value   with field title, mimeType, trashed, hidden,
 *           starred, createdDate, modifiedDate; op =, !=, <, <=, >, >=, contains (title only);
 *           value 'string' (\' and \\ escaped), true or false
 *   joined  and, or, not, ( ... )
 * A query it cannot read gives a ParseException (the server answers 400 "Invalid query").
 */
package drivestandin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Parses a query string into a tree of predicate lambdas and tests each item against it. Input
 * flows through tokenize(), which splits it into strings, words, operators and parentheses, then
 * through a recursive-descent Parser in which or binds looser than and, and and looser than not.
 */
public final class DriveQuery {

    /** Thrown for a query that is not valid. */
    public static final class ParseException extends Exception {
        public ParseException(String message) {
            super(message);
        }
    }

    private interface Node {
        boolean test(DriveStore.Item item, DriveStore store);
    }

    private final Node root;

    private DriveQuery(Node root) {
        this.root = root;
    }

    /** Parses q; an empty or null q matches every item. */
    public static DriveQuery parse(String q) throws ParseException {
        if (q == null || q.trim().length() == 0) {
            return new DriveQuery((item, store) -> true);
        }
        Parser p = new Parser(tokenize(q));
        Node n = p.orExpr();
        if (p.pos != p.tokens.size()) {
            throw new ParseException("unexpected '" + p.tokens.get(p.pos).text + "'");
        }
        return new DriveQuery(n);
    }

    public boolean matches(DriveStore.Item item, DriveStore store) {
        return root.test(item, store);
    }

    // ---------------------------------------------------------------- tokens

    private enum Kind { STRING, WORD, OP, LPAREN, RPAREN }

    private static final class Token {
        final Kind kind;
        final String text;

        Token(Kind kind, String text) {
            this.kind = kind;
            this.text = text;
        }
    }

    private static List<Token> tokenize(String q) throws ParseException {
        List<Token> out = new ArrayList<>();
        int i = 0;
        int n = q.length();
        while (i < n) {
            char c = q.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'') {
                StringBuilder sb = new StringBuilder();
                i++;
                boolean closed = false;
                while (i < n) {
                    char d = q.charAt(i);
                    if (d == '\\' && i + 1 < n) {
                        sb.append(q.charAt(i + 1));
                        i += 2;
                    } else if (d == '\'') {
                        i++;
                        closed = true;
                        break;
                    } else {
                        sb.append(d);
                        i++;
                    }
                }
                if (!closed) {
                    throw new ParseException("unterminated string");
                }
                out.add(new Token(Kind.STRING, sb.toString()));
            } else if (c == '(') {
                out.add(new Token(Kind.LPAREN, "("));
                i++;
            } else if (c == ')') {
                out.add(new Token(Kind.RPAREN, ")"));
                i++;
            } else if (c == '=' ) {
                out.add(new Token(Kind.OP, "="));
                i++;
            } else if (c == '!' || c == '<' || c == '>') {
                if (i + 1 < n && q.charAt(i + 1) == '=') {
                    out.add(new Token(Kind.OP, c + "="));
                    i += 2;
                } else if (c == '!') {
                    throw new ParseException("bad operator");
                } else {
                    out.add(new Token(Kind.OP, String.valueOf(c)));
                    i++;
                }
            } else if (Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '-' || c == ':') {
                int s = i;
                while (i < n && (Character.isLetterOrDigit(q.charAt(i)) || q.charAt(i) == '_'
                        || q.charAt(i) == '.' || q.charAt(i) == '-' || q.charAt(i) == ':')) {
                    i++;
                }
                out.add(new Token(Kind.WORD, q.substring(s, i)));
            } else {
                throw new ParseException("unexpected character '" + c + "'");
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- grammar

    private static final class Parser {
        final List<Token> tokens;
        int pos;

        Parser(List<Token> tokens) {
            this.tokens = tokens;
        }

        Token peek() {
            return pos < tokens.size() ? tokens.get(pos) : null;
        }

        Token next() throws ParseException {
            if (pos >= tokens.size()) {
                throw new ParseException("unexpected end of query");
            }
            return tokens.get(pos++);
        }

        boolean peekWord(String w) {
            Token t = peek();
            return t != null && t.kind == Kind.WORD && t.text.equalsIgnoreCase(w);
        }

        Node orExpr() throws ParseException {
            Node left = andExpr();
            while (peekWord("or")) {
                pos++;
                Node a = left;
                Node b = andExpr();
                left = (item, store) -> a.test(item, store) || b.test(item, store);
            }
            return left;
        }

        Node andExpr() throws ParseException {
            Node left = unary();
            while (peekWord("and")) {
                pos++;
                Node a = left;
                Node b = unary();
                left = (item, store) -> a.test(item, store) && b.test(item, store);
            }
            return left;
        }

        Node unary() throws ParseException {
            if (peekWord("not")) {
                pos++;
                Node a = unary();
                return (item, store) -> !a.test(item, store);
            }
            Token t = peek();
            if (t != null && t.kind == Kind.LPAREN) {
                pos++;
                Node a = orExpr();
                Token r = next();
                if (r.kind != Kind.RPAREN) {
                    throw new ParseException("')' expected");
                }
                return a;
            }
            return term();
        }

        Node term() throws ParseException {
            Token first = next();
            if (first.kind == Kind.STRING) {
                // 'value' in parents
                Token in = next();
                Token coll = next();
                if (!(in.kind == Kind.WORD && in.text.equals("in")) || coll.kind != Kind.WORD) {
                    throw new ParseException("'in' expected");
                }
                final String value = first.text;
                switch (coll.text) {
                    case "parents":
                        return (item, store) -> item.parentIds().contains(store.resolveId(value));
                    case "owners":
                    case "writers":
                    case "readers":
                        // An owners, writers or readers term ignores the item: it matches every
                        // item when the value is the store's email or "me", and no item otherwise.
                        // Drive instead checks the item's own owner or permission list.
                        return (item, store) -> store.email().equalsIgnoreCase(value) || "me".equals(value);
                    default:
                        throw new ParseException("unknown collection " + coll.text);
                }
            }
            if (first.kind != Kind.WORD) {
                throw new ParseException("field expected");
            }
            final String field = first.text;
            Token op = next();
            String oper;
            if (op.kind == Kind.OP) {
                oper = op.text;
            } else if (op.kind == Kind.WORD && op.text.equals("contains")) {
                oper = "contains";
            } else {
                throw new ParseException("operator expected after " + field);
            }
            Token v = next();
            if (v.kind != Kind.STRING && v.kind != Kind.WORD) {
                throw new ParseException("value expected");
            }
            final String value = v.text;
            final boolean isString = v.kind == Kind.STRING;
            switch (field) {
                case "title":
                case "mimeType": {
                    if (!isString) {
                        throw new ParseException("string expected for " + field);
                    }
                    final boolean title = field.equals("title");
                    switch (oper) {
                        case "=":
                            return (item, store) -> value.equals(title ? item.getTitle() : item.getMimeType());
                        case "!=":
                            return (item, store) -> !value.equals(title ? item.getTitle() : item.getMimeType());
                        case "contains":
                            if (!title) {
                                throw new ParseException("contains is for title");
                            }
                            return (item, store) -> item.getTitle().toLowerCase(Locale.ROOT)
                                    .contains(value.toLowerCase(Locale.ROOT));
                        default:
                            throw new ParseException("operator " + oper + " not allowed for " + field);
                    }
                }
                case "trashed":
                case "hidden":
                case "starred": {
                    if (isString || !(value.equals("true") || value.equals("false"))) {
                        throw new ParseException("true or false expected for " + field);
                    }
                    final boolean want = value.equals("true");
                    final boolean eq;
                    if (oper.equals("=")) {
                        eq = true;
                    } else if (oper.equals("!=")) {
                        eq = false;
                    } else {
                        throw new ParseException("operator " + oper + " not allowed for " + field);
                    }
                    return (item, store) -> {
                        // For starred and hidden, has is always false here, so starred = true
                        // matches no item and starred = false matches every item. Drive instead
                        // tests the file's own starred flag.
                        boolean has = field.equals("trashed") && item.isTrashed();
                        return (has == want) == eq;
                    };
                }
                case "createdDate":
                case "modifiedDate": {
                    if (!isString) {
                        throw new ParseException("date expected for " + field);
                    }
                    final long when;
                    try {
                        // OffsetDateTime.parse needs a time-zone offset, so a date such as
                        // '2012-06-04T12:00:00' gives a ParseException here. Drive accepts that
                        // form and reads it as UTC.
                        when = java.time.OffsetDateTime.parse(value).toInstant().toEpochMilli();
                    } catch (RuntimeException e) {
                        throw new ParseException("bad date " + value);
                    }
                    final boolean created = field.equals("createdDate");
                    final String o = oper;
                    if (o.equals("contains")) {
                        throw new ParseException("contains is for title");
                    }
                    return (item, store) -> {
                        long t = created ? item.getCreated() : item.getModified();
                        switch (o) {
                            case "=": return t == when;
                            case "!=": return t != when;
                            case "<": return t < when;
                            case "<=": return t <= when;
                            case ">": return t > when;
                            default: return t >= when;
                        }
                    };
                }
                default:
                    throw new ParseException("unknown field " + field);
            }
        }
    }
}
