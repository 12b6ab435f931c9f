/*
 * Wires a menu button so each click builds a new popup with one e-mail item, and picking that item
 * runs the caller's callback; attach is the only entry point, since the class cannot be
 * instantiated.
 */
package si.valrinia.POS_local.mail;

import android.view.View;

import androidx.appcompat.widget.PopupMenu;

/** The top bar menu of a preview screen that offers sending the document by e-mail. */
public final class SendMenu {

    private static final int MENU_SEND_BY_EMAIL = 1;

    private SendMenu() {
    }

    public static void attach(final View menuButton, final Runnable onEmail) {
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is built again on every click and anchored to the button, so no popup
                // state is held between clicks.
                PopupMenu popup = new PopupMenu(menuButton.getContext(), menuButton);
                popup.getMenu().add(0, MENU_SEND_BY_EMAIL, 0, "Pošlji na email");
                popup.setOnMenuItemClickListener(item -> {
                    if (item.getItemId() == MENU_SEND_BY_EMAIL) onEmail.run();
                    // Returning true marks every item click as handled.
                    return true;
                });
                popup.show();
            }
        });
    }
}
