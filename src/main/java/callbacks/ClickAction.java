/*
 * One-method callback with no arguments or result, usable as a lambda.
 */
package callbacks;

/** Ação executada pelo ClickActionListener depois do alvo. */
public interface ClickAction {

    void invoke();
}
