package si.valrinia.POS_local.entry;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import si.valrinia.POS_local.data.sqlite.ArticleStore;
import si.valrinia.POS_local.data.sqlite.PartnerStore;

/// Asks the operator whether to keep or delete the articles and partners that were imported
/// from Valrinia.
class ImportedDataPrompt {

    private final Activity activity;

    ImportedDataPrompt(Activity activity) {
        this.activity = activity;
    }

    /// Shows the prompt when there is something worth asking about and continues straight away when
    /// there is not.
    void ask(Runnable onAnswered) {
        ArticleStore articles = ArticleStore.Factory.getStore(activity.getApplicationContext());
        PartnerStore partners = PartnerStore.Factory.getStore(activity.getApplicationContext());
        // Only imported rows are counted here and deleted below. Rows entered by hand are never
        // part of either.
        int articleCount = articles.countImported();
        int partnerCount = partners.countImported();
        // With nothing imported no dialog is shown, and onAnswered runs at once on the calling
        // thread.
        if (articleCount == 0 && partnerCount == 0) {
            onAnswered.run();
            return;
        }
        // The dialog cannot be cancelled, so the only way out is one of the two buttons, and
        // onAnswered runs exactly once either way.
        new AlertDialog.Builder(activity)
          .setTitle("Podatki iz Birokrata")
          .setMessage(message(articleCount, partnerCount))
          .setCancelable(false)
          .setPositiveButton("Obdrži", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                  onAnswered.run();
              }
          })
          .setNegativeButton("Izbriši", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                  // The deletes run in the click handler and finish before onAnswered runs.
                  articles.deleteImported();
                  partners.deleteImported();
                  onAnswered.run();
              }
          })
          .show();
      }

    /// Builds the prompt text from the counts of imported articles and partners.
    private String message(int articleCount, int partnerCount) {
        return "Na blagajni je " + articleCount + " artiklov in " + partnerCount
            + " partnerjev, prevzetih iz Birokrata. Samostojna blagajna jih ne bo več osveževala."
            + "\n\nArtikli in partnerji, ki ste jih vnesli sami, ostanejo v vsakem primeru.";
    }

}
