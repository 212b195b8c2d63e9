package org.jscience.physics.units;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A physical unit: a product of base units raised to integer powers, times a scale factor (plus an
 * offset for temperature scales). A value v in this unit is v * factor + offset in its system unit.
 * Alternate units (e.g. "rad", "pers") are base units of their own that have the dimension of their
 * parent, so they convert like their parent but are distinct system units.
 */
public class Unit<Q> implements Serializable
{
    private static final long serialVersionUID = 1L;

    private static final Map<String, Unit<?>> s_symbols = new ConcurrentHashMap<>();
    private static final Map<Unit<?>, String> s_labels = new ConcurrentHashMap<>();

    /** The dimensionless unit. */
    public static final Unit<?> ONE = new Unit<>(new TreeMap<>(), new TreeMap<>(), 1, 0, "");

    /** exponents of the system base units (alternate units kept apart) */
    private final TreeMap<String, Integer> d_base;
    /** exponents of the physical base units (alternate units replaced by their parents) */
    private final TreeMap<String, Integer> d_dim;
    private final double d_factor;
    private final double d_offset;
    private final String d_symbol;

    private Unit(TreeMap<String, Integer> base, TreeMap<String, Integer> dim, double factor, double offset, String symbol)
    {
        d_base = base;
        d_dim = dim;
        d_factor = factor;
        d_offset = offset;
        d_symbol = symbol;
    }

    static Unit<?> base(String symbol)
    {
        TreeMap<String, Integer> b = new TreeMap<>();
        b.put(symbol, 1);
        Unit<?> u = new Unit<>(b, new TreeMap<>(b), 1, 0, symbol);
        s_symbols.put(symbol, u);
        return u;
    }

    /** Same unit under another symbol, registered for {@link #valueOf}. */
    Unit<Q> named(String symbol)
    {
        Unit<Q> u = new Unit<>(d_base, d_dim, d_factor, d_offset, symbol);
        s_symbols.put(symbol, u);
        return u;
    }

    /** This unit with its zero moved: a value v in the result is v + offset in this unit. */
    Unit<Q> shift(double offset)
    {
        return new Unit<>(d_base, d_dim, d_factor, d_offset + offset * d_factor, d_symbol);
    }

    Unit<Q> prefix(String prefix, double scale)
    {
        String sym = prefix + d_symbol;
        Unit<?> known = s_symbols.get(sym);
        if (known != null && known.equals(multiply(scale)))
            return (Unit<Q>) known;
        return multiply(scale).named(sym);
    }

    // ---- algebra ------------------------------------------------------------------------------

    public Unit<Q> multiply(double scale)
    {
        return new Unit<>(d_base, d_dim, d_factor * scale, d_offset, d_symbol + "*" + scale);
    }

    public Unit<?> multiply(Unit<?> that)
    {
        if (that.d_base.isEmpty() && that.d_factor == 1)
            return this;
        if (d_base.isEmpty() && d_factor == 1)
            return that;
        String sym = that.d_symbol.startsWith("*") ? d_symbol + that.d_symbol : d_symbol + "·" + wrap(that.d_symbol, "/");
        return new Unit<>(add(d_base, that.d_base, 1), add(d_dim, that.d_dim, 1), d_factor * that.d_factor, 0, sym);
    }

    public Unit<?> divide(Unit<?> that)
    {
        if (that.d_base.isEmpty() && that.d_factor == 1)
            return this;
        String sym = (d_symbol.isEmpty() ? "1" : d_symbol) + "/" + wrap(that.d_symbol, "/·");
        return new Unit<>(add(d_base, that.d_base, -1), add(d_dim, that.d_dim, -1), d_factor / that.d_factor, 0, sym);
    }

    public Unit<?> pow(int n)
    {
        if (n == 1)
            return this;
        if (n == 0)
            return ONE;
        if (n < 0)
            return ONE.divide(pow(-n));
        String sym = wrap(d_symbol, "/·^²³*") + (n == 2 ? "²" : n == 3 ? "³" : "^" + n);
        return new Unit<>(scale(d_base, n), scale(d_dim, n), Math.pow(d_factor, n), 0, sym);
    }

    /**
     * Exponents that n does not divide throw here, whereas JScience gives a unit with rational
     * exponents, so its m.root(2) is m^(1/2).
     */
    public Unit<?> root(int n)
    {
        if (n == 1)
            return this;
        TreeMap<String, Integer> base = new TreeMap<>();
        TreeMap<String, Integer> dim = new TreeMap<>();
        for (Map.Entry<String, Integer> e : d_base.entrySet())
        {
            if (e.getValue() % n != 0)
                throw new IllegalArgumentException("Cannot take root " + n + " of " + this);
            base.put(e.getKey(), e.getValue() / n);
        }
        for (Map.Entry<String, Integer> e : d_dim.entrySet())
            dim.put(e.getKey(), e.getValue() / n);
        double f = Math.pow(d_factor, 1.0 / n);
        Unit<?> sys = new Unit<>(base, dim, 1, 0, canonical(base));
        return f == 1 ? sys : sys.multiply(f);
    }

    /**
     * A new system unit with the dimension of this one (which should be a system unit), told apart
     * from it by its symbol.
     */
    public Unit<Q> alternate(String symbol)
    {
        TreeMap<String, Integer> b = new TreeMap<>();
        b.put(symbol, 1);
        Unit<Q> u = new Unit<>(b, d_dim, 1, 0, symbol);
        s_symbols.put(symbol, u);
        return u;
    }

    /** Gives this unit the label shown by {@link #toString()} (and accepted by {@link #valueOf}). */
    public Unit<Q> label(String label)
    {
        s_labels.put(this, label);
        s_symbols.put(label, this);
        return this;
    }

    /** Another name under which {@link #valueOf} finds this unit. */
    public Unit<Q> alias(String alias)
    {
        s_symbols.put(alias, this);
        return this;
    }

    // ---- queries ------------------------------------------------------------------------------

    public Unit<Q> getSystemUnit()
    {
        if (d_factor == 1 && d_offset == 0)
            return this;
        // A scaled unit gets a fresh product of base units here, so KILO(SI.PASCAL) gives one
        // shown as kg/(m·s²), while in JScience a prefixed pascal has Pa itself as its system
        // unit.
        return new Unit<>(d_base, d_dim, 1, 0, canonical(d_base));
    }

    public boolean isCompatible(Unit<?> that)
    {
        return that != null && d_dim.equals(that.d_dim);
    }

    public Converter getConverterTo(Unit<?> that)
    {
        if (!isCompatible(that))
            throw new IllegalArgumentException(this + " is not compatible with " + that);
        return new Converter(d_factor / that.d_factor, (d_offset - that.d_offset) / that.d_factor);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (!(obj instanceof Unit<?> that))
            return false;
        return d_base.equals(that.d_base) && d_dim.equals(that.d_dim)
                && Math.abs(d_factor - that.d_factor) <= 1e-12 * Math.max(Math.abs(d_factor), Math.abs(that.d_factor))
                && Math.abs(d_offset - that.d_offset) <= 1e-9;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(d_base, d_dim);
    }

    @Override
    public String toString()
    {
        String label = s_labels.get(this);
        return label != null ? label : d_symbol;
    }

    // ---- parsing ------------------------------------------------------------------------------

    /**
     * Parses a unit written the way {@link #toString()} writes it: symbols joined by '·' or '*'
     * and '/', powers as '²', '³' or '^n', parentheses, SI prefixes on known symbols.
     */
    public static Unit<?> valueOf(CharSequence text)
    {
        String s = text.toString().trim();
        if (s.isEmpty())
            return ONE;
        Unit<?> known = lookup(s);
        if (known != null)
            return known;
        Parser p = new Parser(s);
        Unit<?> u = p.expr();
        if (p.pos != s.length())
            throw new IllegalArgumentException("Unrecognized unit: " + text);
        return u;
    }

    private static Unit<?> lookup(String sym)
    {
        SI.METER.hashCode(); // make sure the standard units are registered
        NonSI.FOOT.hashCode();
        Unit<?> u = s_symbols.get(sym);
        if (u == null && sym.length() > 1)
        {
            String rest = sym.substring(1);
            Unit<?> b = s_symbols.get(rest);
            if (b != null)
            {
                // Only k, c, m and µ (also written u) are taken as prefixes here, while JScience's
                // unit format accepts every SI prefix.
                switch (sym.charAt(0))
                {
                    case 'k': return b.multiply(1e3).named(sym);
                    case 'c': return b.multiply(1e-2).named(sym);
                    case 'm': return b.multiply(1e-3).named(sym);
                    case 'µ': case 'u': return b.multiply(1e-6).named(sym);
                    default: break;
                }
            }
        }
        return u;
    }

    private static final class Parser
    {
        private final String s;
        private int pos;

        Parser(String s)
        {
            this.s = s;
        }

        Unit<?> expr()
        {
            Unit<?> u = term();
            while (pos < s.length())
            {
                char c = s.charAt(pos);
                if (c == '·' || c == '.')
                {
                    pos++;
                    u = u.multiply(term());
                }
                else if (c == '*')
                {
                    pos++;
                    int start = pos;
                    if (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '-'))
                    {
                        while (pos < s.length() && "0123456789.eE-+".indexOf(s.charAt(pos)) >= 0)
                            pos++;
                        u = u.multiply(Double.parseDouble(s.substring(start, pos)));
                    }
                    else
                        u = u.multiply(term());
                }
                else if (c == '/')
                {
                    pos++;
                    u = u.divide(term());
                }
                else
                    break;
            }
            return u;
        }

        Unit<?> term()
        {
            Unit<?> u = factor();
            if (pos < s.length() && s.charAt(pos) == '^')
            {
                pos++;
                int start = pos;
                if (pos < s.length() && s.charAt(pos) == '-')
                    pos++;
                while (pos < s.length() && Character.isDigit(s.charAt(pos)))
                    pos++;
                u = u.pow(Integer.parseInt(s.substring(start, pos)));
            }
            else if (pos < s.length() && "²³".indexOf(s.charAt(pos)) >= 0)
                u = u.pow(s.charAt(pos++) == '²' ? 2 : 3);
            return u;
        }

        Unit<?> factor()
        {
            if (pos >= s.length())
                throw new IllegalArgumentException("Unrecognized unit: " + s);
            char c = s.charAt(pos);
            if (c == '(')
            {
                pos++;
                Unit<?> u = expr();
                if (pos >= s.length() || s.charAt(pos) != ')')
                    throw new IllegalArgumentException("Unrecognized unit: " + s);
                pos++;
                return u;
            }
            if (c == '1')
            {
                pos++;
                return ONE;
            }
            int start = pos;
            while (pos < s.length() && "·./*^()²³ ".indexOf(s.charAt(pos)) < 0)
                pos++;
            String sym = s.substring(start, pos);
            Unit<?> u = lookup(sym);
            if (u == null)
                throw new IllegalArgumentException("Unrecognized unit: " + sym);
            return u;
        }
    }

    // ---- helpers ------------------------------------------------------------------------------

    private static TreeMap<String, Integer> add(Map<String, Integer> a, Map<String, Integer> b, int sign)
    {
        TreeMap<String, Integer> r = new TreeMap<>(a);
        for (Map.Entry<String, Integer> e : b.entrySet())
        {
            int v = r.getOrDefault(e.getKey(), 0) + sign * e.getValue();
            if (v == 0)
                r.remove(e.getKey());
            else
                r.put(e.getKey(), v);
        }
        return r;
    }

    private static TreeMap<String, Integer> scale(Map<String, Integer> a, int n)
    {
        TreeMap<String, Integer> r = new TreeMap<>();
        a.forEach((k, v) -> r.put(k, v * n));
        return r;
    }

    private static String wrap(String sym, String chars)
    {
        for (char c : chars.toCharArray())
            if (sym.indexOf(c) >= 0)
                return "(" + sym + ")";
        return sym;
    }

    private static String canonical(Map<String, Integer> base)
    {
        StringBuilder num = new StringBuilder();
        StringBuilder den = new StringBuilder();
        int ndens = 0;
        for (Map.Entry<String, Integer> e : base.entrySet())
        {
            int n = Math.abs(e.getValue());
            String part = e.getKey() + (n == 1 ? "" : n == 2 ? "²" : n == 3 ? "³" : "^" + n);
            StringBuilder sb = e.getValue() > 0 ? num : den;
            if (sb.length() > 0)
                sb.append('·');
            sb.append(part);
            if (e.getValue() < 0)
                ndens++;
        }
        if (den.length() == 0)
            return num.toString();
        return (num.length() == 0 ? "1" : num) + "/" + (ndens > 1 ? "(" + den + ")" : den);
    }
}
