/*
 * Shows a builder-made AlertDialog with a title, a message and YES and NO buttons. Each button
 * runs its optional action, and either action may be null to do nothing.
 */
package si.valrinia.POS_local.common;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

public class MySimpleYesNoDialog {

    private Context context;
    private String title;
    private String message;
    private Runnable onYesAction;
    private Runnable onNoAction;

    public MySimpleYesNoDialog(Context context, String title, String message, Runnable onYesAction, Runnable onNoAction) {
        this.context = context;
        this.title = title;
        this.message = message;
        this.onYesAction = onYesAction;
        this.onNoAction = onNoAction;
    }

    public void show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);

        // AlertDialog closes itself after a builder button is clicked, so the actions do not need
        // to dismiss it. Closing the dialog any other way runs neither action.
        builder.setPositiveButton("YES", (dialog, id) -> {
            if (onYesAction != null) {
                onYesAction.run();
            }
        });

        builder.setNegativeButton("NO", (dialog, id) -> {
            if (onNoAction != null) {
                onNoAction.run();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
