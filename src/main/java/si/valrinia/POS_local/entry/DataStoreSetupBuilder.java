/*
 * Gathers the settings for a DataStoreSetup through chained setters, each returning the builder,
 * then checks them in build before constructing it. The constructor supplies the activity and
 * sifrant fetcher; the accessor, credential, chosen items and completion callback must be set
 * before build.
 */
package si.valrinia.POS_local.entry;

import android.app.Activity;

import java.util.Set;

import si.valrinia.POS_local.common.ProvisionedItem;
import si.valrinia.POS_local.data.IDataAccessor;

class DataStoreSetupBuilder {
    IDataAccessor accessor;
    Activity activity;
    String dataAccessCredential;
    FetchAndStoreSifrant fetchAndStoreSifrant;
    OrderListActivityTransition transition;
    Runnable onCompleted;
    Set<ProvisionedItem> chosen;


    public DataStoreSetupBuilder(Activity activity, FetchAndStoreSifrant fetchAndStoreSifrant, OrderListActivityTransition transition){
        this.activity = activity;
        this.transition = transition;
        this.fetchAndStoreSifrant = fetchAndStoreSifrant;

    }

    public DataStoreSetupBuilder setOnCompleted(Runnable onCompleted){
        this.onCompleted = onCompleted;
        return this;
    }

    public DataStoreSetupBuilder setDataAccessor(IDataAccessor accessor){
        this.accessor = accessor;
        return this;
    }

    /**
     * DataStoreSetup derives the tax number from the text before the first underscore, so
     * "123_abc" gives "123", and saves the whole credential as the API key on success.
     */
    public DataStoreSetupBuilder setDataAccessCredential(String credential){
        this.dataAccessCredential = credential;
        return this;
    }

    /**
     * An empty set still provisions, but DataStoreSetup then sets up articles, partners and
     * operators locally and skips table names, comments and price list.
     */
    public DataStoreSetupBuilder setChosen(Set<ProvisionedItem> chosen){
        this.chosen = chosen;
        return this;
    }

    /**
     * Checks only these four values, throwing RuntimeException on the first one still null.
     */
    public DataStoreSetup build(){
        if(this.accessor == null){
            throw new RuntimeException("The data accessor has not been set! Cannot build a DataStoreSetup!");
        }
        if(this.onCompleted == null){
            throw new RuntimeException("The onCompleted method has not been set! Cannot build a DataStoreSetup!");
        }
        if(this.dataAccessCredential == null){
            throw new RuntimeException("The dataAccessCredential has not been set! Cannot build a DataStoreSetup!");
        }
        if(this.chosen == null){
            throw new RuntimeException("The provisioning choice has not been set! Cannot build a DataStoreSetup!");
        }
        return new DataStoreSetup(this.activity, this.fetchAndStoreSifrant, this.accessor, this.dataAccessCredential, this.chosen, this.onCompleted);
    }
}
