/**
 * Callback that computes an integer result for a Node3D over a time step dt.
 */
public interface Evaluator {
    int evaluate(Node3D node, float dt);
}
