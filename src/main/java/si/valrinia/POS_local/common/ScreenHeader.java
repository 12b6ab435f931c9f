package si.valrinia.POS_local.common;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import si.valrinia.POS_local.R;

/**
 * The header of a screen: a title, a back button that finishes the Activity, and an optional add
 * button.
 */
public final class ScreenHeader {
    private ScreenHeader() {
    }

    public static void bind(final Activity host, String title) {
        ((TextView) host.findViewById(R.id.screen_header_title)).setText(title);

        host.findViewById(R.id.screen_header_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.finish();
            }
        });
    }

    /**
     * Shows the add button and runs the given action when it is clicked.
     */
    public static void withAdd(final Activity host, final Runnable whenAdding) {
        Button add = (Button) host.findViewById(R.id.screen_header_add);
        add.setVisibility(View.VISIBLE);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                whenAdding.run();
            }
        });
    }
}
