package si.valrinia.POS_local.entry;

import android.app.Activity;

import cz.msebera.android.httpclient.conn.HttpHostConnectException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import si.valrinia.POS_local.common.ApplicationStatusDisplayer;
import si.valrinia.POS_local.common.ProvisionedItem;
import si.valrinia.POS_local.common.Provisioning;
import si.valrinia.POS_local.common.touchscreen_sifrant.OwnTouchscreenLayout;
import si.valrinia.POS_local.common.touchscreen_sifrant.TouchscreenSifrant;
import si.valrinia.POS_local.common.touchscreen_sifrant.TouchscreenSifrantMerger;
import si.valrinia.POS_local.common.touchscreen_sifrant.TouchscreenSifrantStore;
import si.valrinia.POS_local.common.touchscreen_sifrant.TouchscreenSifrantSync;
import si.valrinia.POS_local.data.DataAccessorSingleton;
import si.valrinia.POS_local.data.IDataAccessor;
import si.valrinia.POS_local.data.KeyDoesntExistException;
import si.valrinia.POS_local.data.persistent.GPersistentApiKey;
import si.valrinia.POS_local.data.persistent.GPersistentString;
import si.valrinia.POS_local.data.persistent.GPersistentTouchscreen;
import si.valrinia.POS_local.pricing.PriceListSync;

class DataStoreSetup{
    IDataAccessor accessor;
    Activity activity;
    String dataAccessCredential;
    FetchAndStoreSifrant fetchAndStoreSifrant;
    Runnable onCompleted;
    static final String kupciPath = "Par_";
    static final String artikliPath = "Art_";

    Set<ProvisionedItem> chosen;
    private boolean takes(ProvisionedItem item){
        return chosen.contains(item);
    }

    private String taxNumberFromCredential(){
        // Takes the text before the first underscore, for example "12345678_x1" gives "12345678".
        // Without an underscore the whole credential is used.
        int underscoreIndex = dataAccessCredential.indexOf('_');
        if (underscoreIndex >= 0){
            return dataAccessCredential.substring(0, underscoreIndex);
        }
        return dataAccessCredential;
    }

public DataStoreSetup(Activity activity,
    FetchAndStoreSifrant fass,
    IDataAccessor accessor,
    String dataAccessCredential,
    Set<ProvisionedItem> chosen,
    Runnable onCompleted)
    {
        this.activity = activity;
        this.fetchAndStoreSifrant = fass;
        this.accessor = accessor;
        this.dataAccessCredential = dataAccessCredential;
        this.chosen = chosen;
        this.onCompleted = onCompleted;
    }
    /* Merge the server's (or the stored) touchscreen layout with the provisioned
     * GPersistentTouchscreen and save the result.
     */
private void mergeTouchscreenSifrant(IDataAccessor active, boolean touchscreenLoadSuccess) throws Exception {
        /* OWN layout branch: the server is never touched. */
        if (OwnTouchscreenLayout.isOn()) {
            this.mergeOwnLayout(touchscreenLoadSuccess);
            return;
        }
        TouchscreenSifrantSync.ServerLayout serverRead =
                TouchscreenSifrantSync.fetch(active);
        // If the server read failed, the stored layout is used instead, and it may be null.
        TouchscreenSifrant serverLayout = serverRead.wasRead()
                ? serverRead.layout
                : TouchscreenSifrantStore.loadStored();

        // the provisioned touchscreen failed to load, keep the server or stored layout as it is
        if(!touchscreenLoadSuccess){
            if(serverLayout!=null){
                // Even without a provisioned layout, the server copy is kept locally so the stored
                // layout matches it.
                TouchscreenSifrantStore.save(serverLayout);
            }
            // do not over-write the existing server copy
            return;
        }
        // nothing to merge into and the server copy may not be replaced, do nothing
        if(serverLayout == null && !serverRead.mayBeReplaced()){
            return;
        }
        // serverLayout can be null here when the server copy may be replaced.
        TouchscreenSifrant merged = TouchscreenSifrantMerger.merge(serverLayout, GPersistentTouchscreen.Get());
        // first, save the merged data locally
        TouchscreenSifrantStore.save(merged);
        // only overwrite the server copy when it may be replaced
        if(serverRead.mayBeReplaced()){
            TouchscreenSifrantSync.upload(active, merged);
        }
    }

    /* OWN layout: merge the stored layout with the provisioned touchscreen and save it
     * locally. Never uploads; never touches the server layout. */
    private void mergeOwnLayout(boolean touchscreenLoadSuccess) {
        if (!touchscreenLoadSuccess) {
            // touchscreen failed to load, keep whatever local layout exists
            return;
        }
        TouchscreenSifrant merged = TouchscreenSifrantMerger.merge(
                TouchscreenSifrantStore.loadStored(),
                GPersistentTouchscreen.Get());
        TouchscreenSifrantStore.save(merged);
    }

    /**
     * Runs provisioning in a fixed order. Any step that throws shows an error dialog, and then the
     * API key is not stored and onCompleted never runs.
     */
    public void provision()
    {
        try
        {
            // Closes any dialog still open before opening the loading one, so only one progress
            // dialog is shown.
            ApplicationStatusDisplayer.progressCloseOnUiThread(activity);
            ApplicationStatusDisplayer.progressOpenOnUiThread(activity, "Nalagam", "Prosim počakajte...");


            DataAccessorSingleton.setInstance(accessor);
            // Remember which of the optional items this tablet was provisioned with.
            Provisioning.record(chosen);




            IDataAccessor active = accessor;

            boolean touchscreenLoadSuccess = false;


            // Only provision the touchscreen layout when the tablet has the layout module.
            if (takes(ProvisionedItem.LAYOUT)){
                touchscreenLoadSuccess = true;
                try {

                    String touchscreen = active.DownloadTouchscreen("touchscreen");

                    // A response shorter than 100 characters counts as no layout. An empty string
                    // is stored in its place, and the merge then keeps the server or stored
                    // layout.
                    if (touchscreen == null || touchscreen.isEmpty() || touchscreen.length() < 100) {
                        touchscreenLoadSuccess = false;
                        touchscreen = "";
                    }
                    GPersistentTouchscreen.Set(touchscreen);


                } catch (KeyDoesntExistException e) {
                    // A missing root means wrong credentials; an empty touchscreen slot is tolerated.
                    if (e.getMessage().contains("root")) {
                        // Rethrown so the outer handler shows the wrong-credentials message. Any
                        // other missing key counts as no layout, so the merge will not use it.
                        throw e;
                    }
                    touchscreenLoadSuccess = false;
                } catch (HttpHostConnectException connectException) {
                    // Rethrown so the outer handler reports the server as unreachable instead of
                    // falling back to importing sifrants.
                    throw connectException;

                } catch (Exception e) {
                    // Any other download error falls back to importing sifrants, and the merge
                    // will not use the provisioned layout.
                    touchscreenLoadSuccess = false;
                }

                if(!touchscreenLoadSuccess){
                    ApplicationStatusDisplayer.progressCloseOnUiThread(activity);
                    ApplicationStatusDisplayer.progressOpenOnUiThread(activity, "Nalagam", "Ne najdem izvoženega touchscreena. Uvažam šifrante.");
                }
            }



            if (takes(ProvisionedItem.ARTICLES)){
                try {

                    fetchAndStoreSifrant.fetchSifrantAndStoreToPersistentStorage(active, artikliPath, "artikli");
                } catch (Exception e) {
                    // Wrapping turns even a connection or missing-key failure into a plain
                    // Exception. It lands in the generic catch with this text appended.
                    throw new Exception("Nalaganje šifranta artiklov je bilo neuspešno.", e);
                }
            }else{
                fetchAndStoreSifrant.setupSifrantArtiklov();
            }


            if (takes(ProvisionedItem.LAYOUT)){
                // Merge the layouts, save locally and upload back when the server copy may be replaced.
                try {
                    // Layout problems never block the partner and operator steps that follow.
                    mergeTouchscreenSifrant(active, touchscreenLoadSuccess);
                } catch (Exception mergeEx) {
                    // Merge failure must never break the provisioning flow
                }
            }

            if (takes(ProvisionedItem.PARTNERS)){
                try {

                    fetchAndStoreSifrant.fetchSifrantAndStoreToPersistentStorage(active, kupciPath, "kupci");
                } catch (Exception e) {
                    throw new Exception("Nalaganje šifranta partnerjev je bilo neuspešno.", e);
                }
            }else{
                fetchAndStoreSifrant.setupSifrantKupcev();
            }

            if (takes(ProvisionedItem.OPERATORS)){
                // Fetch the operators from the server.
                try {
                    fetchAndStoreSifrant.fetchOperaters(active);
                } catch (Exception e) {
                    throw new Exception("Nalaganje šifranta operaterjev je bilo neuspešno.", e);
                }
            }else{
                // Seed the local operators for this tax number.
                LocalOperatorSeed.seed(activity.getApplicationContext(), taxNumberFromCredential());
            }

            // Optional table names and preset comments; failures are ignored.

            if (!chosen.isEmpty()){


            try {
                ArrayList<String> files = active.Search("", "table_names");
                // Only the first path ending in the file name is used. Empty content keeps the
                // previously stored value.
                for (String f : files){
                    if (f.endsWith("table_names.json")){
                        String tableNames = active.DownloadFile(f);
                        if (tableNames != null && !tableNames.isEmpty()){

                            GPersistentString.Set("TABLE_IDX_TO_TABLE_NAME2", tableNames);
                        }
                        break;
                    }
                }
            } catch (Exception ignored) { }

            try {
                ArrayList<String> files = active.Search("", "seznam_komentarjev");
                for (String f : files){
                    if (f.endsWith("seznam_komentarjev.json")){
                        String komentarji = active.DownloadFile(f);
                        if (komentarji != null && !komentarji.isEmpty()){

                            GPersistentString.Set("PRESET_COMMENTS_LIST", komentarji);
                        }
                        break;
                    }
                }
            } catch (Exception ignored) { }

            // Optional price-list import.
                PriceListSync.importFromServer(accessor);

            }

            // Stored only after every required step has succeeded.
            GPersistentApiKey.Set(this.dataAccessCredential);

            // onCompleted always runs on the UI thread.
            activity.runOnUiThread(new Runnable(){
                @Override
                public void run()
                {

                    ApplicationStatusDisplayer.progressCloseOnUiThread(activity);
                    ApplicationStatusDisplayer.progressClose();

                    onCompleted.run();

                }

            });


            }


        catch(HttpHostConnectException connectException)
        {
            ApplicationStatusDisplayer.progressCloseOnUiThread(activity);
            ApplicationStatusDisplayer.displayError(activity, "Stre\u017Enik je nedostopen. Ali ste povezani na internet?");
        }

        catch(KeyDoesntExistException e)
        {
            ApplicationStatusDisplayer.progressCloseOnUiThread(activity);
            ApplicationStatusDisplayer.displayError(activity, "Napa\u010Dno uporabni\u0161ko ime ali geslo.");
        }

        catch(Exception other)
        {
            ApplicationStatusDisplayer.progressCloseOnUiThread(activity);
            ApplicationStatusDisplayer.displayError(activity, "Problem pri uva\u017Eanju." + other.getMessage());

        }




    }

}
