/*
 * Builds the live data a features screen observes for two categories, ad blocking and data
 * control. Alerts come from the request DAO as paged lists filtered by category. Totals come from
 * the counter DAO as one live record per category, plus paged daily records keyed by size and by
 * count. Each record key is derived from the category string through RecordData's key helpers. All
 * of these are created once in the constructor and exposed as final fields.
 */
package app.ui.cards;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import app.alert.Alert;
import app.alert.AlertDaoImpl;
import app.alert.RecordData;
import app.alert.RecordDaoImpl;

import org.torladex.vpn.app.incognitovpn.storage.AppDatabase;

public class FeatureViewModel extends AndroidViewModel {

    public final LiveData<PagedList<Alert>> adBlockStatusLive;
    public final LiveData<PagedList<Alert>> dataControlStatusLive;
    public final LiveData<RecordData> adBlockDetailLive;
    public final LiveData<RecordData> dataControlDetailLive;
    public final LiveData<PagedList<RecordData>> adBlockPagedLive;
    public final LiveData<PagedList<RecordData>> dataControlPagedLive;
    public final LiveData<PagedList<RecordData>> adBlockCountLive;
    public final LiveData<PagedList<RecordData>> dataControlCountLive;

    public FeatureViewModel(Application application) {
        super(application);

        // The DAOs are cast to their concrete implementation types, so any other implementation
        // makes the constructor throw ClassCastException; getRequestDao() supplies alerts and
        // getCounterDao() supplies records.
        AppDatabase db = AppDatabase.getInstance(application);
        AlertDaoImpl alertDao = (AlertDaoImpl) db.getRequestDao();
        RecordDaoImpl recordDao = (RecordDaoImpl) db.getCounterDao();

        // Paged lists are loaded on the arch IO executor and delivered on the main thread
        adBlockStatusLive = new LivePagedListBuilder<>(alertDao.findByCategory("ad_blocker"),
                new PagedList.Config.Builder()
                .setPageSize(50).setPrefetchDistance(50).setEnablePlaceholders(true)
                .setInitialLoadSizeHint(50 * 3).setMaxSize(Integer.MAX_VALUE)
                .build()).build();

        // Same configuration as the ad-block list: pages of 50, prefetching 50 ahead, placeholders
        // on, an initial load of 150 items and no practical size cap.
        dataControlStatusLive = new LivePagedListBuilder<>(alertDao.findByCategory("data_control"),
                new PagedList.Config.Builder()
                .setPageSize(50).setPrefetchDistance(50).setEnablePlaceholders(true)
                .setInitialLoadSizeHint(50 * 3).setMaxSize(Integer.MAX_VALUE)
                .build()).build();

        // Single live records rather than paged lists; the fragment observing them shows a null
        // record as zero usage.
        adBlockDetailLive = recordDao.findLiveByType(RecordData.counterKey("ad_blocker"));
        dataControlDetailLive = recordDao.findLiveByType(RecordData.counterKey("data_control"));

        // Daily size records use pages of 7 with an initial load hint of 21, three pages' worth,
        // unlike the 50-item pages of the other lists.
        adBlockPagedLive = new LivePagedListBuilder<>(recordDao.findPagedByType(RecordData.dailySizeKey("ad_blocker")),
                new PagedList.Config.Builder()
                .setPageSize(7).setPrefetchDistance(7).setEnablePlaceholders(true)
                .setInitialLoadSizeHint(7 * 3).setMaxSize(Integer.MAX_VALUE)
                .build()).build();

        dataControlPagedLive = new LivePagedListBuilder<>(recordDao.findPagedByType(RecordData.dailySizeKey("data_control")),
                new PagedList.Config.Builder()
                .setPageSize(7).setPrefetchDistance(7).setEnablePlaceholders(true)
                .setInitialLoadSizeHint(7 * 3).setMaxSize(Integer.MAX_VALUE)
                .build()).build();

        // Daily counter records reuse the 50-item configuration, so their initial load hint is
        // 150.
        adBlockCountLive = new LivePagedListBuilder<>(recordDao.findPagedByType(RecordData.dailyCounterKey("ad_blocker")),
                new PagedList.Config.Builder()
                .setPageSize(50).setPrefetchDistance(50).setEnablePlaceholders(true)
                .setInitialLoadSizeHint(50 * 3).setMaxSize(Integer.MAX_VALUE)
                .build()).build();

        dataControlCountLive = new LivePagedListBuilder<>(recordDao.findPagedByType(RecordData.dailyCounterKey("data_control")),
                new PagedList.Config.Builder()
                .setPageSize(50).setPrefetchDistance(50).setEnablePlaceholders(true)
                .setInitialLoadSizeHint(50 * 3).setMaxSize(Integer.MAX_VALUE)
                .build()).build();
    }
}
