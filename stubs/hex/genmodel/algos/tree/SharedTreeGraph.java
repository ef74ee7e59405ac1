/* Stand-in of the host platform: the graph of one tree of a tree model, one subgraph per class. */
package hex.genmodel.algos.tree;

public class SharedTreeGraph {
    public Node[] _subgraphs;

    /** x[col] < threshold goes left, missing to the heavier child; a leaf has col -1. */
    public static class Node {
        public int col = -1;
        public String colName;
        public double threshold;
        public Node left, right;
        public double value;
        public double weight;
    }
}
