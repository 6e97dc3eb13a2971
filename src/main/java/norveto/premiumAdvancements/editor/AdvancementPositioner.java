/*
 * Computes editor grid positions for advancement trees with a tidy-tree layout: layout picks the
 * parentless advancements, and for each one buildTree links positioner nodes for its descendants
 * in key order. firstWalk gives every node a preliminary offset and a mod that moves its
 * descendants, pushing overlapping sibling subtrees apart. secondWalk then sums those mods, so
 * depth becomes x and accumulated offset becomes y, and applyPositions copies both onto the
 * definitions. The walks must run in that order, since secondWalk reads the prelim and mod values
 * firstWalk leaves behind.
 */
package norveto.premiumAdvancements.editor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import fenvadex.AdvancementDefinition;

public class AdvancementPositioner {
    /**
     * Minimum gap between neighbours on one level, and also the step between a node and its
     * previous sibling.
     */
    private static final float MIN_SPACING = 1.0f;

    private final String id;

    private final List<AdvancementDefinition> rawChildren;

    private final List<AdvancementPositioner> children = new ArrayList<>();

    private AdvancementPositioner parent;

    private AdvancementPositioner previousSibling;

    /**
     * Offset in the parent's frame, set in firstWalk and raised by shiftSubtree.
     */
    private float prelim;

    /**
     * Added to the offsets of all descendants, not to this node's own, when contours and final
     * positions are summed.
     */
    private float mod;

    /**
     * Final vertical position: prelim plus the mods of every ancestor.
     */
    private float y;

    /**
     * Depth below the root, so the root sits in column 0.
     */
    private int x;

    public AdvancementPositioner(String id, List<AdvancementDefinition> rawChildren) {
        this.id = id;
        this.rawChildren = rawChildren;
    }

    public static void layout(Map<String, AdvancementDefinition> advancements) {
        List<AdvancementDefinition> roots = new ArrayList<>();

        for (AdvancementDefinition a : advancements.values()) {
            if (a.getParent() == null || a.getParent().isEmpty()) {
                roots.add(a);
            }
        }

        // Sorting by key fixes the order in which roots are laid out; each root tree starts again
        // at depth 0 and offset 0.
        roots.sort(Comparator.comparing(AdvancementDefinition::getKey));

        for (AdvancementDefinition root : roots)
            layoutRoot(root, advancements);
    }

    private static void layoutRoot(AdvancementDefinition root, Map<String, AdvancementDefinition> all) {

        // The visited set is fresh for each root, so a key reached twice within one tree gets a
        // node only the first time.
        Set<String> visited = new HashSet<>();
        AdvancementPositioner rootNode = buildTree(root.getKey(), all, visited);

        if (rootNode == null)
            return;

        // A lone root skips both walks, and its x keeps the int default of 0.
        if (rootNode.children.isEmpty()) {
            rootNode.y = 0;
        } else {
            firstWalk(rootNode);
            secondWalk(rootNode, 0f, 0);
        }

        applyPositions(rootNode, all);
    }

    private static AdvancementPositioner buildTree(String key, Map<String, AdvancementDefinition> all,
            Set<String> visited) {

        // Guards against cycles in the parent links
        if (visited.contains(key))
            return null;

        visited.add(key);

        AdvancementDefinition def = all.get(key);

        if (def == null)
            return null;

        List<AdvancementDefinition> kids = new ArrayList<>();
        // Children are found by scanning every definition for a matching parent key, so each call
        // costs a full pass over the map.
        for (AdvancementDefinition other : all.values()) {
            if (key.equals(other.getParent())) {
                kids.add(other);
            }
        }

        kids.sort(Comparator.comparing(AdvancementDefinition::getKey));

        AdvancementPositioner node = new AdvancementPositioner(key, kids);

        for (AdvancementDefinition kid : kids) {
            AdvancementPositioner childNode = buildTree(kid.getKey(), all, visited);

            if (childNode != null) {
                childNode.parent = node;

                // Links to the last node actually added, so a kid skipped as visited or missing is
                // not counted as a sibling.
                childNode.previousSibling = node.children.isEmpty() ? null
                        : node.children.get(node.children.size() - 1);
                node.children.add(childNode);
            }
        }
        return node;
    }

    // Post-order pass: assigns preliminary offsets and centers parents over their children
    private static void firstWalk(AdvancementPositioner node) {
        if (node.children.isEmpty()) {
            // Leaves line up one step after the previous sibling, e.g. three leaf siblings get 0,
            // 1 and 2.
            node.prelim = (node.previousSibling != null) ? node.previousSibling.prelim + MIN_SPACING : 0f;
            return;
        }

        for (AdvancementPositioner child : node.children) {
            firstWalk(child);
        }

        // Each subtree keeps clear of every sibling before it, not only the adjacent one
        for (int i = 1; i < node.children.size(); i++) {
            for (int j = 0; j < i; j++)
                separateSubtrees(node.children.get(j), node.children.get(i));
        }

        float leftMost = node.children.get(0).prelim;
        float rightMost = node.children.get(node.children.size() - 1).prelim;
        float midpoint = (leftMost + rightMost) / 2f;

        if (node.previousSibling != null) {
            node.prelim = node.previousSibling.prelim + MIN_SPACING;

            // Example: children at 0 and 1 give midpoint 0.5; with a previous sibling at 2, this
            // node gets prelim 3 and mod 2.5, so its children end up at 2.5 and 3.5.
            node.mod = node.prelim - midpoint;
        } else {
            node.prelim = midpoint;
        }
    }

    // Pushes the right subtree away until every level keeps at least MIN_SPACING to the left subtree
    private static void separateSubtrees(AdvancementPositioner leftRoot, AdvancementPositioner rightRoot) {
        Map<Integer, Float> leftContour = new HashMap<>();
        Map<Integer, Float> rightContour = new HashMap<>();

        // The left subtree's rightmost point per level is compared with the right subtree's
        // leftmost point, with levels counted from each subtree root.
        walkRightContour(leftRoot, 0, 0, rightContour);

        walkLeftContour(rightRoot, 0, 0, leftContour);

        float maxShift = 0f;
        for (var entry : leftContour.entrySet()) {
            int level = entry.getKey();
            float lx = entry.getValue();
            Float rx = rightContour.get(level);
            if (rx == null)
                continue;

            // Example: left subtree reaches 2.0 and right subtree starts at 2.5 on one level, so
            // the gap is 0.5 and the shift needed is 0.5.
            float gap = lx - rx;
            if (gap < MIN_SPACING) {
                float shift = MIN_SPACING - gap;
                if (shift > maxShift)
                    maxShift = shift;
            }
        }

        if (maxShift > 0)
            shiftSubtree(rightRoot, maxShift);
    }

    private static void walkLeftContour(AdvancementPositioner node, float modSum, int level,
            Map<Integer, Float> contour) {
        // The node's own mod is excluded here and only passed on to its children.
        float x = node.prelim + modSum;
        Float existing = contour.get(level);
        if (existing == null || x < existing)
            contour.put(level, x);

        for (AdvancementPositioner child : node.children) {
            walkLeftContour(child, modSum + node.mod, level + 1, contour);
        }
    }

    private static void walkRightContour(AdvancementPositioner node, float modSum, int level,
            Map<Integer, Float> contour) {
        float x = node.prelim + modSum;
        Float existing = contour.get(level);
        if (existing == null || x > existing)
            contour.put(level, x);

        for (AdvancementPositioner child : node.children) {
            walkRightContour(child, modSum + node.mod, level + 1, contour);
        }
    }

    private static void shiftSubtree(AdvancementPositioner node, float shift) {
        // Raising mod as well carries the whole subtree along when offsets are later summed.
        node.prelim += shift;
        node.mod += shift;
    }

    // Pre-order pass: resolves final positions, depth becomes x and accumulated offset becomes y
    private static void secondWalk(AdvancementPositioner node, float modSum, int depth) {
        node.y = node.prelim + modSum;
        node.x = depth;

        for (AdvancementPositioner child : node.children) {
            secondWalk(child, modSum + node.mod, depth + 1);
        }
    }

    private static void applyPositions(AdvancementPositioner node, Map<String, AdvancementDefinition> all) {

        Deque<AdvancementPositioner> queue = new ArrayDeque<>();
        queue.add(node);

        while (!queue.isEmpty()) {
            // Breadth-first order; every node is visited once and writes only its own definition,
            // so the order does not change the result.
            AdvancementPositioner cur = queue.poll();
            AdvancementDefinition def = all.get(cur.id);
            if (def != null) {
                def.setX(cur.x);
                def.setY(cur.y);
            }
            queue.addAll(cur.children);
        }
    }
}
