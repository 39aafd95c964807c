package web.blob;

import app.ClickTarget;

import android.view.View;

import callbacks.ClickAction;

/**
 * Listener de clique que aciona o alvo e em seguida executa a ação.
 */
public final class ClickActionListener implements View.OnClickListener {

    public final ClickTarget target;
    public final ClickAction action;

    public ClickActionListener(ClickTarget target, ClickAction action) {
        this.target = target;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        target.resolve();
        action.invoke();        
    }
}
