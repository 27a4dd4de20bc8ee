// Stand-in of the kd.bos platform: asked for the children of a tree node being expanded.
package kd.bos.form.control.events;

public interface TreeNodeQueryListener {
    void queryTreeNodeChildren(TreeNodeEvent evt);
}
