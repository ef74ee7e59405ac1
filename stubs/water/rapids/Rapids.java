/* Stand-in of the host platform: evaluates the prefix expressions this project writes,
   (- x n), (cumsum frame 0) and (cols_py frame 'name'), over numbers, quoted names and frame keys. */
package water.rapids;

import java.util.ArrayList;
import java.util.List;

import water.DKV;
import water.Key;
import water.fvec.Frame;
import water.fvec.Vec;

public final class Rapids {
    private final String _s;
    private int _i;

    private Rapids(String s) { _s = s; }

    /**
     * Every result is cast to a frame here, so an expression that gives a number or a string fails
     * with a ClassCastException; H2O's Val can also hold those.
     */
    public static Val exec(String expr) { return new Val((Frame) new Rapids(expr).eval()); }

    private Object eval() {
        while (Character.isWhitespace(_s.charAt(_i))) _i++;
        char c = _s.charAt(_i);
        if (c == '(') {
            _i++;
            String op = token();
            List<Object> args = new ArrayList<>();
            while (true) {
                while (Character.isWhitespace(_s.charAt(_i))) _i++;
                if (_s.charAt(_i) == ')') break;
                args.add(eval());
            }
            _i++;
            return apply(op, args);
        }
        if (c == '\'' || c == '"') {
            int end = _s.indexOf(c, _i + 1);
            String str = _s.substring(_i + 1, end);
            _i = end + 1;
            return str;
        }
        String t = token();
        try {
            return Double.parseDouble(t);
        } catch (NumberFormatException e) {
            Frame fr = DKV.getGet(Key.<Frame>make(t));
            if (fr == null) throw new IllegalArgumentException("No frame with key " + t);
            return fr;
        }
    }

    private String token() {
        int start = _i;
        while (_i < _s.length() && !Character.isWhitespace(_s.charAt(_i)) && "()".indexOf(_s.charAt(_i)) < 0) _i++;
        return _s.substring(start, _i);
    }

    private static Object apply(String op, List<Object> args) {
        Frame fr = (Frame) args.get(0);
        // Only these three operations are known here, and any other throws; H2O's Rapids has many
        // more.
        switch (op) {
            case "cols_py": return fr.subframe(new String[]{(String) args.get(1)});
            case "cumsum": return map(fr, 0, true);
            case "-": return map(fr, (Double) args.get(1), false);
            default: throw new IllegalArgumentException("Unknown operation " + op);
        }
    }

    /** Column-wise cumulative sums, or each value less n. */
    private static Frame map(Frame fr, double n, boolean cumsum) {
        Vec[] vecs = new Vec[fr.numCols()];
        for (int c = 0; c < vecs.length; c++) {
            double[] d = new double[(int) fr.numRows()];
            double sum = 0;
            for (int r = 0; r < d.length; r++) d[r] = cumsum ? (sum += fr.vec(c).at(r)) : fr.vec(c).at(r) - n;
            vecs[c] = new Vec(d, null);
        }
        return new Frame(fr.names(), vecs);
    }

    /** The value of an expression. */
    public static final class Val {
        private final Frame _fr;

        Val(Frame fr) { _fr = fr; }

        public Frame getFrame() { return _fr; }
    }
}
