// Stands in for com.github.situx.compiler.treej.Node: a parse-tree node, a label and children.
package com.github.situx.compiler.treej;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Node {
    public final String label;
    public final List<Node> children = new ArrayList<>();

    public Node(String label, Node... children) {
        this.label = label;
        this.children.addAll(Arrays.asList(children));
    }
}
