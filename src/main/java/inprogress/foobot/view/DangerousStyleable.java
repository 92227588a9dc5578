package inprogress.foobot.view;

/**
 * A view that has a safe and a dangerous look, switched with setDangerous.
 */
public interface DangerousStyleable {

    boolean isDangerous();

    /**
     * DangerousStyleableHelper calls this for every matching view of a tree.
     */
    void setDangerous(boolean dangerous);
}
