public interface Evaluator {
    int evaluate(Node3D obj, float x);
}
