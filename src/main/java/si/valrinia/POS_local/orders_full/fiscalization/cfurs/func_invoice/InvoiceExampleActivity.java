/*
 * Shows a sample fiscalization screen. The again button runs an InvoiceExample on a background
 * thread, then shows its QR bitmap and opens the document renderer. The print button opens the
 * renderer once an example exists. View updates and toasts are posted back to the UI thread
 * because the work runs off it.
 */
package si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_invoice;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import si.valrinia.POS_local.R;
import si.valrinia.POS_local.printing.ADocumentRenderer;

public class InvoiceExampleActivity extends AppCompatActivity {

	Button btn;
	ImageView imgView;
	/**
	 * Null until the first run starts; onPrintClick does nothing while it is null.
	 */
	InvoiceExample ex = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoice_example);
        imgView = (ImageView) findViewById(R.id.qrimageview);
        btn = (Button) findViewById(R.id.invoice_example_again);
        btn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				onAgainClick();
			}
		});
        // btn is reassigned here, so after onCreate the field refers to the print_now button.
        btn = (Button) findViewById(R.id.print_now);
        btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPrintClick();
			}
		});
	}

	void onPrintClick(){
		if(ex == null){
			return;
		}
		Intent intent = new Intent(this, ADocumentRenderer.class);
		startActivity(intent);
	}

	/**
	 * Disables btn for the duration and re-enables it in a final UI-thread post that runs whether
	 * the example succeeded or threw.
	 */
	void onAgainClick(){
		btn.setEnabled(false);
		// poskusimo fiskalizirati primer
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					InvoiceExample ex = new InvoiceExample();
					// Set before run, so ex is non-null while the run is still in progress.
					InvoiceExampleActivity.this.ex = ex;
					ex.run(InvoiceExampleActivity.this);
					InvoiceExampleActivity.this.runOnUiThread(
							new Runnable() {
								@Override
								public void run() {
									// ex.bmp stays null when no response arrived, in which case
									// the image is cleared; the renderer is still opened.
									imgView.setImageBitmap(ex.bmp);
									onPrintClick();
								}
							}
					);
				} catch (final Exception ex) {
					ex.printStackTrace();
					InvoiceExampleActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// String.valueOf turns a null exception message into the text "null"
							// for the toast.
							Toast.makeText(InvoiceExampleActivity.this, String.valueOf(ex.getMessage()), Toast.LENGTH_LONG).show();
						}
					});
				}
				InvoiceExampleActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						btn.setEnabled(true);
					}
				});
			}
		}).start();
	}
}
